/*
 * Shows a trigger condition decoded from the intent together with the list of its actions loaded
 * from the server, and lets a user with edit rights change them. onCreate decodes the trigger,
 * looks up its group in DataCache, fills the header with fill and starts loadData. Loading the
 * action list and the bulk enable or disable call both end in onActionList, which replaces
 * actionList and refreshes the adapter. canEdit gates the menu, row taps and the bulk switch, and
 * each request shows the shared progressDialog until its result arrives. Edits happen in other
 * activities, and a RESULT_OK from them triggers a reload.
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
import android.text.TextUtils;
import android.util.Pair;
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
import com.galbevo.iot.model.TriggerCondition;
import com.galbevo.iot.model.hardware.HardwareType;
import com.galbevo.iot.utils.MiscUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one trigger's condition and its actions. The trigger comes as Gson JSON in the "trigger"
 * extra, the group in "gid".
 */
public class TriggerActivity extends AppCompatActivity {
    RecyclerView rv;

    TriggerActionListAdapter adapter;
    private View btnEnableAllActions;
    private View btnDisableAllActions;
    private TextView tvActionEnabled;

    /**
     * -1 when the extra is absent, which finds no group, so canEdit stays false.
     */
    private int gid;
    private TriggerCondition trigger;
    private HardwareGroup group;
    /**
     * Null until the first successful load; the adapter reports no rows until then.
     */
    private List<TriggerActionViewModel> actionList;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trigger);
        tvActionEnabled = findViewById(R.id.txt_action_enabled);
        btnEnableAllActions = findViewById(R.id.btn_enable_all_actions);
        btnDisableAllActions = findViewById(R.id.btn_disable_all_actions);
        rv = findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new TriggerActionListAdapter();
        rv.setAdapter(adapter);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        // Not cancelable, so the dialog stays up until the pending request's callback hides it.
        progressDialog.setCancelable(false);

        gid = getIntent().getIntExtra("gid", -1);
        String triggerStr = getIntent().getStringExtra("trigger");
        // Without the extra, trigger stays null and the check below closes the screen.
        if (triggerStr != null) {
            trigger = new Gson().fromJson(triggerStr, TriggerCondition.class);
        }
        if (trigger == null) {
            Toast.makeText(getApplication(), "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // May be null when the cache lacks this gid; the screen still loads, but every edit path
        // is refused.
        group = DataCache.getInstance().getHardwareGroup(gid);
        fill();
        loadData();
    }

    private void fill() {
        ((TextView) findViewById(R.id.txt_title)).setText(trigger.title);
        ((TextView) findViewById(R.id.txt_hw_name)).setText(trigger.hwName);
        ((TextView) findViewById(R.id.txt_condition)).setText(String.format("%s %s", trigger.condition, trigger.value));
        TextView tvAlert = findViewById(R.id.txt_alert);
        if (trigger.alertEnabled == 1) {
            // The phone-call note is added only when alerts are on; with alerts off, the line
            // reads no regardless of callEnabled.
            tvAlert.setText(trigger.callEnabled == 1 ? String.format("%s（电话通知）", trigger.alert) : trigger.alert);
        } else {
            tvAlert.setText("否");
        }
        // limitTime holds "start-end" pairs in minutes of the day, e.g. "510-1080" is 08:30-18:00.
        List<Pair<Integer, Integer>> pairs = MiscUtils.parseDurationList(trigger.limitTime);
        List<String> times = new ArrayList<>();
        for (Pair<Integer, Integer> p : pairs) {
            // Each minute count is split into hours and minutes; for example, 1305 gives 1305 / 60
            // = 21 and 1305 % 60 = 45, printed as 21:45.
            times.add(String.format("%02d:%02d-%02d:%02d", p.first / 60, p.first % 60, p.second / 60, p.second % 60));
        }
        ((TextView) findViewById(R.id.txt_time_limit)).setText(times.size() > 0 ? TextUtils.join(", ", times) : "不限");
        if (trigger.actionEnabled == 1) {
            tvActionEnabled.setText("是");
            tvActionEnabled.setTextColor(getResources().getColor(R.color.green_text));
        } else {
            tvActionEnabled.setText("否");
            tvActionEnabled.setTextColor(getResources().getColor(R.color.orange500));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private boolean canEdit() {
        // bit 4 of the group's auth flags grants edit rights
        return group != null && (group.auth & PermissionDef.EDIT) != 0;
    }

    private void loadData() {
        progressDialog.show();
        HttpApiInstance.api.getTriggerActionList(trigger.id).observe(this, new Observer<ApiResponse<ArrayList<TriggerActionViewModel>>>() {
            @Override
            public void onChanged(ApiResponse<ArrayList<TriggerActionViewModel>> apiResponse) {
                // hide rather than dismiss keeps the dialog for the next request to show again;
                // onDestroy dismisses it for good.
                progressDialog.hide();
                onActionList(apiResponse);
            }
        });
    }

    /**
     * Replaces the list with the one the server sent. Each all-on / all-off button shows only when
     * it would change something.
     */
    private void onActionList(ApiResponse<ArrayList<TriggerActionViewModel>> apiResponse) {
        if (apiResponse != null) {
            if (apiResponse.hasNetworkError()) {
                showLoadingError("网络异常");
            } else if (apiResponse.data != null) {
                // Only this branch changes the list and the buttons; errors keep the previous rows
                // and offer a retry dialog instead.
                actionList = apiResponse.data;
                boolean hasEnabled = false;
                // Example: actions with enabled 1, 0, 1 set both flags, so both buttons show; an
                // empty list sets neither, so both hide.
                boolean hasDisabled = false;
                for (TriggerActionViewModel t : apiResponse.data) {
                    // Any value other than 1 counts as disabled.
                    if (t.enabled == 1) {
                        hasEnabled = true;
                    } else {
                        hasDisabled = true;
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

    private void showLoadingError(String msg) {
        // Cancel closes the screen and retry reruns loadData; since the dialog is not cancelable,
        // the user must pick one of the two.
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
        Snackbar.make(tvActionEnabled, msg, Snackbar.LENGTH_SHORT).show();
    }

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
            vStatus.setEnabled(data.enabled == 1);
            // The relay sub type shows no action text, whatever its action value.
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
            // The action goes to the editor as Gson JSON; its result comes back through
            // onActivityResult, which reloads on RESULT_OK.
            if (canEdit()) {
                Intent i = new Intent(v.getContext(), ActivityEditTriggerAction.class);
                i.putExtra("trigger_id", trigger.id);
                i.putExtra("gid", gid);
                i.putExtra("action", new Gson().toJson(triggerAction));
                startActivityForResult(i, 0);
            } else {
                showMsg("您暂无编辑权限");
            }
        }
    }

    private class TriggerActionListAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trigger_action, parent, false);
            return new TriggerActionViewHolder(view);
        }

        /**
         * Only called for positions below getItemCount, which is 0 while actionList is null, so
         * the list is not read before it loads.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TriggerActionViewHolder) holder).setData(actionList.get(position));
        }

        @Override
        public int getItemCount() {
            return actionList == null ? 0 : actionList.size();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without edit rights no menu is inflated, so none of the items handled below can be
        // selected.
        if (canEdit()) {
            getMenuInflater().inflate(R.menu.trigger, menu);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any request code qualifies; both editors started here use 0.
        if (resultCode == Activity.RESULT_OK) {
            loadData();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_new) {
            // A new action is sent without the action extra that a row tap passes.
            Intent intent = new Intent(this, ActivityEditTriggerAction.class);
            intent.putExtra("trigger_id", trigger.id);
            intent.putExtra("gid", gid);
            startActivityForResult(intent, 0);
        } else if (id == R.id.action_edit) {
            // The editor opens the saved trigger's page itself, so this one closes.
            Intent intent = new Intent(this, ActivityEditTrigger.class);
            intent.putExtra("gid", gid);
            intent.putExtra("trigger", new Gson().toJson(trigger));
            startActivity(intent);
            finish();
        } else if (id == R.id.action_delete) {
            // Deletion asks first; only the positive button sends the request.
            new AlertDialog.Builder(this)
                    .setTitle("删除触发条件")
                    .setMessage("请确定是否要删除当前触发条件")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doDelete();
                        }
                    })
                    .show();
        }
        return true;
    }

    private void doDelete() {
        progressDialog.show();
        HttpApiInstance.api.deleteTrigger(trigger.id).observe(this, new Observer<ApiResponse<EmptyDataBean>>() {
            @Override
            public void onChanged(ApiResponse<EmptyDataBean> apiResponse) {
                progressDialog.hide();
                if (apiResponse != null) {
                    if (apiResponse.hasNetworkError()) {
                        showMsg("网络异常");
                    } else if (apiResponse.isSuccessful()) {
                        // A Toast on the application context is used because the activity finishes
                        // right after, taking any Snackbar with it.
                        Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        showMsg("服务异常");
                    }
                } else {
                    showMsg("服务异常");
                }
            }
        });
    }

    public void onAllActionSwitchClick(View v) {
        if (canEdit()) {
            // The view id picks the direction: the enable button turns all actions on, and any
            // other view turns them off.
            boolean enable = v.getId() == R.id.btn_enable_all_actions;
            progressDialog.show();
            // The server replies with the updated list, so onActionList refreshes rows and buttons
            // just as after a load.
            HttpApiInstance.api.enableTriggerActions(trigger.id, enable).observe(this, new Observer<ApiResponse<ArrayList<TriggerActionViewModel>>>() {
                @Override
                public void onChanged(ApiResponse<ArrayList<TriggerActionViewModel>> apiResponse) {
                    progressDialog.hide();
                    onActionList(apiResponse);
                }
            });
        } else {
            showMsg("您无权限执行该操作");
        }
    }
}
