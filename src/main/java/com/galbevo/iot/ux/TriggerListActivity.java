/*
 * Shows the triggers of one hardware group, fetched from the server by the ids of the group's
 * cached devices and reloaded on every resume. loadTrigger builds the id list from DataCache,
 * shows the progress dialog and fills triggerList from the reply; errors open a retry dialog, and
 * checkEmpty toggles the empty view. A row tap opens TriggerActivity with the trigger as Gson JSON
 * and the gid, and the menu opens ActivityEditTrigger to create one.
 */
package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.TriggerCondition;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the triggers of one group, found by the ids of the group's devices. The "gid" extra must
 * be >= 0 and the "group_name" extra must be present.
 */
public class TriggerListActivity extends AppCompatActivity {

    RecyclerView rv;

    TriggerListAdapter adapter;

    private List<TriggerCondition> triggerList;

    private ProgressDialog progressDialog;

    /**
     * Stays -1 unless the extra supplies a value; a negative value closes the screen in onCreate.
     */
    private int gid = -1;

    private String groupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trigger_list);
        rv = findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new TriggerListAdapter();
        rv.setAdapter(adapter);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        progressDialog.setCancelable(false);
        gid = getIntent().getIntExtra("gid", -1);
        groupName = getIntent().getStringExtra("group_name");

        // Either extra missing closes the screen before the title is set.
        if (gid < 0 || groupName == null) {
            Toast.makeText(getApplication(), "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setTitle(String.format("触发条件(%s)", groupName));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so triggers created, edited or deleted in child screens appear
        // on return.
        if (!isFinishing()) {
            // Skipped when the screen is already closing, so no request is sent on its way out.
            loadTrigger();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void loadTrigger() {
        // With no cached group or no device list, the request still goes out with an empty id
        // list.
        List<Integer> devIds = new ArrayList<>();
        HardwareGroup group = DataCache.getInstance().getHardwareGroup(gid);
        if (group != null && group.iotDeviceList != null) {
            for (IotDevice device : group.iotDeviceList) {
                devIds.add(device.id);
            }
        }
        progressDialog.show();
        HttpApiInstance.api.getTriggerListByDevIds(devIds).observe(this, new Observer<ApiResponse<ArrayList<TriggerCondition>>>() {
            @Override
            public void onChanged(ApiResponse<ArrayList<TriggerCondition>> apiResponse) {
                // hide keeps the dialog for the next load; onDestroy dismisses it.
                progressDialog.hide();
                if (apiResponse != null) {
                    if (apiResponse.hasNetworkError()) {
                        showLoadingError("网络异常");
                        // This return skips checkEmpty, so after a network error the empty view
                        // keeps its previous state while the retry dialog shows.
                        return;
                    } else if (apiResponse.data != null) {
                        // The reply replaces the list as a whole; an empty reply leaves no rows,
                        // and checkEmpty then shows the empty view.
                        triggerList = apiResponse.data;
                        adapter.notifyDataSetChanged();
                    } else {
                        showLoadingError("服务异常");
                    }
                } else {
                    showLoadingError("服务异常");
                }
                // Runs after a successful load and after a service error, when triggerList may
                // still hold earlier data or be null.
                checkEmpty();
            }
        });
    }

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
                        loadTrigger();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void checkEmpty() {
        // Null, which holds before any successful load, counts as empty just like a list of size
        // zero.
        if (triggerList == null || triggerList.size() == 0) {
            findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_empty).setVisibility(View.GONE);
        }
    }

    private class TriggerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TriggerCondition trigger;
        private TextView tvName;
        private TextView tvCondition;

        public TriggerViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.name);
            tvCondition = itemView.findViewById(R.id.sub_title_text);
            itemView.setOnClickListener(this);
        }

        public void setData(TriggerCondition data) {
            trigger = data;
            tvName.setText(data.title);
            // hwName, condition and value are joined by spaces; for example, hardware A with
            // condition > and value 30 reads "A > 30".
            tvCondition.setText(String.format("%s %s %s", data.hwName, data.condition, data.value));
        }

        @Override
        public void onClick(View v) {
            // TriggerActivity decodes this JSON back into a TriggerCondition and reads gid to find
            // the group; any changes show here through the reload in onResume.
            Intent i = new Intent(v.getContext(), TriggerActivity.class);
            i.putExtra("trigger", new Gson().toJson(trigger));
            i.putExtra("gid", gid);
            startActivity(i);
        }
    }

    private class TriggerListAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trigger, parent, false);
            return new TriggerViewHolder(view);
        }

        /**
         * Only called for positions below getItemCount, which is 0 while triggerList is null.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TriggerViewHolder) holder).setData(triggerList.get(position));
        }

        @Override
        public int getItemCount() {
            return triggerList == null ? 0 : triggerList.size();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trigger_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new) {
            // Only gid is passed here, unlike the edit path in TriggerActivity that also sends the
            // trigger; the result appears through the reload in onResume.
            Intent intent = new Intent(this, ActivityEditTrigger.class);
            intent.putExtra("gid", gid);
            startActivity(intent);
        }
        return true;
    }
}
