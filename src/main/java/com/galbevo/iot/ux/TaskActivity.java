/*
 * Shows one timed task, including its title, schedule text and enabled flag, and lists the trigger
 * actions the server returns for it. fill reads the task from the launching intent and looks up
 * the hardware group in DataCache. It then calls loadData, which stores the fetched list in
 * actionList for the adapter to read. The group's auth flags decide whether the user sees the
 * options menu, can open an action for editing and can use the enable-all and disable-all buttons.
 * Any editor started for a result triggers a reload when it returns RESULT_OK. Deleting the task
 * asks for confirmation first and then closes the screen.
 */
package com.galbevo.iot.ux;

import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galbevo.iot.R;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.EmptyDataBean;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.PermissionDef;
import com.galbevo.iot.model.TriggerActionViewModel;
import com.galbevo.iot.model.hardware.HardwareType;
import com.galbevo.iot.utils.CronTranslation;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class TaskActivity extends AppCompatActivity {
    RecyclerView rv;

    TriggerActionListAdapter adapter;
    private TextView tvName;
    private TextView tvTime;
    private TextView tvActionEanble;
    private View btnEnableAllActions;
    private View btnDisableAllActions;

    /**
     * Task fields copied from intent extras in fill; id is the task id sent with every server call
     * and forwarded to the editors.
     */
    private int gid;
    private int id;
    private String cron;
    private int enabled;
    private String title;
    /**
     * Null when DataCache has no group for gid, and a null group is treated as having no edit
     * permission everywhere below.
     */
    private HardwareGroup group;
    /**
     * Null until the first successful load; the adapter reads this field directly, and both
     * loadData and doEnableAllAction replace it.
     */
    private List<TriggerActionViewModel> actionList;
    /**
     * One non-cancelable dialog shared by loading, deleting and bulk enabling, so the user cannot
     * start a second request while one is running.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        tvName = findViewById(R.id.txt_title);
        tvTime = findViewById(R.id.txt_time);
        tvActionEanble = findViewById(R.id.txt_action_enabled);
        btnEnableAllActions = findViewById(R.id.btn_enable_all_actions);
        btnDisableAllActions = findViewById(R.id.btn_disable_all_actions);
        rv = findViewById(R.id.recyclerView);
        // Vertical list of the task's trigger actions; it stays empty until loadData succeeds,
        // because getItemCount returns 0 while actionList is null.
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new TriggerActionListAdapter();
        rv.setAdapter(adapter);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        progressDialog.setCancelable(false);
        // The header and the action list are filled from the launching intent, and the same path
        // runs again in onNewIntent.
        fill(getIntent());
    }

    /**
     * Reads every task field from the intent, renders the header and starts a fresh load, so one
     * call fully replaces what the screen shows.
     */
    private void fill(Intent i) {
        gid = i.getIntExtra("gid", 0);
        group = DataCache.getInstance().getHardwareGroup(gid);
        // A missing id extra becomes task id 0, and that value is then used in the request to the
        // server.
        id = i.getIntExtra("id", 0);
        cron = i.getStringExtra("cron");
        enabled = i.getIntExtra("enabled", 0);
        title = i.getStringExtra("title");
        tvName.setText(title);
        // Turns the cron expression into display text for the schedule line.
        tvTime.setText(CronTranslation.CronTranslation(cron));
        // Only the value 1 counts as enabled; 0 or any other number shows the "no" text in orange.
        if (enabled == 1) {
            tvActionEanble.setText("是");
            tvActionEanble.setTextColor(getResources().getColor(R.color.green_text));
        } else {
            tvActionEanble.setText("否");
            tvActionEanble.setTextColor(getResources().getColor(R.color.orange500));
        }
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only redraws the rows from the current actionList and does not fetch again; fresh data
        // comes from onActivityResult or a new intent.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity gets a new intent instead of being recreated, all fields are re-read
        // so the screen shows the new task.
        fill(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Fetches the action list for task id and shows an error dialog on failure; it is called from
     * fill, from the retry button and after an editor returns RESULT_OK.
     */
    private void loadData() {
        progressDialog.show();

        // Passing the activity as lifecycle owner delivers the response only while the activity is
        // active.
        HttpApiInstance.api.getTaskActionList(id).observe(this, new Observer<ApiResponse<ArrayList<TriggerActionViewModel>>>() {
            @Override
            public void onChanged(ApiResponse<ArrayList<TriggerActionViewModel>> apiResponse) {
                progressDialog.hide();
                if (apiResponse != null) {
                    if (apiResponse.hasNetworkError()) {
                        showLoadingError("网络异常");
                    } else if (apiResponse.data != null) {
                        actionList = apiResponse.data;
                        boolean hasEnabled = false;
                        boolean hasDisabled = false;
                        // Stops scanning once both states are seen; for enabled values [1, 0, 1]
                        // the loop ends after the second item.
                        for (TriggerActionViewModel t : apiResponse.data) {
                            if (t.enabled == 1) {
                                hasEnabled = true;
                            } else {
                                hasDisabled = true;
                            }

                            if (hasDisabled && hasEnabled) {
                                break;
                            }
                        }
                        // The disable-all button appears only if at least one action is enabled,
                        // and the enable-all button only if at least one is disabled. If every
                        // action is enabled only disable-all shows, and an empty list hides both.
                        btnDisableAllActions.setVisibility(hasEnabled ? View.VISIBLE : View.GONE);
                        btnEnableAllActions.setVisibility(hasDisabled ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                    } else {
                        showLoadingError("服务异常");
                    }
                } else {
                    showLoadingError("服务异常");
                }
            }
        });
    }

    /**
     * The dialog cannot be dismissed without a choice: cancel closes the activity and retry calls
     * loadData again.
     */
    private void showLoadingError(String msg) {
        new AlertDialog.Builder(this)
                .setTitle("加载失败")
                .setMessage(msg)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadData();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void showMsg(String msg) {
        // Anchored to a header view so the snackbar finds the activity's content root.
        Snackbar.make(tvActionEanble, msg, Snackbar.LENGTH_SHORT).show();
    }


    /**
     * One row per trigger action; it keeps the bound model so a click can send it to the editor.
     */
    private class TriggerActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TriggerActionViewModel triggerAction;

        private TextView tvName;
        private TextView tvAction;
        private View vStatus;

        public TriggerActionViewHolder(View itemView) {
            super(itemView);
            vStatus = itemView.findViewById(R.id.iv_enabled);
            tvName = itemView.findViewById(R.id.name);
            tvAction = itemView.findViewById(R.id.sub_title_text);
            itemView.setOnClickListener(this);
        }

        public void setData(TriggerActionViewModel data) {
            triggerAction = data;
            tvName.setText(data.hwName);
            // The indicator's enabled state follows data.enabled == 1.
            vStatus.setEnabled(data.enabled == 1);
            // SUB_TYPE_RELAY_DIANDONG rows show no action text. For other subtypes, action 0, 1
            // and 2 map to off, on and stop, and any other value leaves the text unset.
            if (data.subType == HardwareType.SUB_TYPE_RELAY_DIANDONG) {
                tvAction.setText("");
            } else if (data.action == 0) {
                tvAction.setText("关");
            } else if (data.action == 1) {
                tvAction.setText("开");
            } else if (data.action == 2) {
                tvAction.setText("停");
            }

        }

        @Override
        public void onClick(View v) {
            // bit 4 of the group's auth flags grants edit rights
            if (group != null && (group.auth & PermissionDef.EDIT) != 0) {
                Intent i = new Intent(v.getContext(), ActivityEditTriggerAction.class);
                i.putExtra("task_id", id);
                i.putExtra("gid", gid);
                i.putExtra("action", new Gson().toJson(triggerAction));
                // Request code 0 is not checked in onActivityResult, where only the result code
                // matters.
                startActivityForResult(i, 0);
            } else {
                showMsg("您暂无编辑权限");
            }
        }
    }

    private class TriggerActionListAdapter extends RecyclerView.Adapter {

        public TriggerActionListAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trigger_action, parent, false);
            return new TriggerActionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TriggerActionViewHolder) holder).setData(actionList.get(position));
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the list can be shown before any data arrives.
            return actionList == null ? 0 : actionList.size();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without edit permission no menu items are inflated, so new, edit and delete are hidden,
        // not disabled.
        if (group != null && (group.auth & PermissionDef.EDIT) != 0) {
            getMenuInflater().inflate(R.menu.task, menu);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any request that comes back with RESULT_OK reloads the action list; a cancelled editor
        // leaves the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            loadData();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Named id_ so it does not hide the task id field used in the extras below.
        int id_ = item.getItemId();
        switch (id_) {
            // Same editor as a row click but with no action extra, so the editor starts with no
            // existing action.
            case R.id.action_new:
                Intent intent = new Intent(this, ActivityEditTriggerAction.class);
                intent.putExtra("task_id", id);
                intent.putExtra("gid", gid);
                startActivityForResult(intent, 0);
                break;
            case R.id.action_edit:
                // Forwards the current task fields to the task editor. It is started without a
                // result, so coming back does not reload this screen.
                intent = new Intent(this, ActivityEditTask.class);
                intent.putExtra("gid", gid);
                intent.putExtra("id", id);
                intent.putExtra("cron", cron);
                intent.putExtra("enabled", enabled);
                intent.putExtra("title", title);
                startActivity(intent);
                break;
            case R.id.action_delete:
                // A null negative listener only dismisses the dialog; the task is deleted only
                // after confirmation.
                new AlertDialog.Builder(this)
                        .setTitle("删除定时任务")
                        .setMessage("请确定是否要删除当前定时任务")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doDelete();
                            }
                        })
                        .show();
                break;
        }
        return true;
    }

    /**
     * Deletes the task on the server; on success a toast is shown and the activity finishes.
     */
    private void doDelete() {
        progressDialog.show();
        HttpApiInstance.api.deleteTask(id).observe(this, new Observer<ApiResponse<EmptyDataBean>>() {
            @Override
            public void onChanged(ApiResponse<EmptyDataBean> apiResponse) {
                progressDialog.hide();
                if (apiResponse != null) {
                    if (apiResponse.hasNetworkError()) {
                        showMsg("网络异常");
                    } else {
                        if (apiResponse.isSuccessful()) {
                            // Application context is used because the activity finishes right
                            // after this line.
                            Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // Delete failures only show a snackbar and keep the screen open,
                            // unlike load failures, which show the retry-or-close dialog.
                            showMsg("服务异常");
                        }
                    }
                } else {
                    showMsg("服务异常");
                }
            }
        });
    }

    /**
     * Runs the same permission check as the menu, then picks the bulk action from the clicked
     * view's id; any other id does nothing.
     */
    public void onAllActionSwitchClick(View v) {
        if (group != null && (group.auth & PermissionDef.EDIT) != 0) {
            if (v.getId() == R.id.btn_enable_all_actions) {
                doEnableAllAction(true);
            } else if (v.getId() == R.id.btn_disable_all_actions) {
                doEnableAllAction(false);
            }
        } else {
            showMsg("您无权限执行该操作");
        }
    }

    /**
     * Enables or disables all of the task's actions in one call. The response carries the updated
     * list, which is handled exactly like loadData's, including the dialog that can close the
     * screen on failure.
     */
    private void doEnableAllAction(boolean enable) {
        progressDialog.show();
        HttpApiInstance.api.enableTaskActions(id, enable).observe(this, new Observer<ApiResponse<ArrayList<TriggerActionViewModel>>>() {
            @Override
            public void onChanged(ApiResponse<ArrayList<TriggerActionViewModel>> apiResponse) {
                progressDialog.hide();
                if (apiResponse != null) {
                    if (apiResponse.hasNetworkError()) {
                        showLoadingError("网络异常");
                    } else if (apiResponse.data != null) {
                        actionList = apiResponse.data;
                        boolean hasEnabled = false;
                        boolean hasDisabled = false;
                        for (TriggerActionViewModel t : apiResponse.data) {
                            if (t.enabled == 1) {
                                hasEnabled = true;
                            } else {
                                hasDisabled = true;
                            }

                            if (hasDisabled && hasEnabled) {
                                break;
                            }
                        }
                        btnDisableAllActions.setVisibility(hasEnabled ? View.VISIBLE : View.GONE);
                        btnEnableAllActions.setVisibility(hasDisabled ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                    } else {
                        showLoadingError("服务异常");
                    }
                } else {
                    showLoadingError("服务异常");
                }
            }
        });

    }
}
