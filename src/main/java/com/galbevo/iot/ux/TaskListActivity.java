/*
 * Lists the timed tasks of one hardware group, identified by the gid and group_name extras, and
 * reloads them every time the screen resumes. Tapping a task opens TaskActivity with the task's
 * fields as extras. The menu opens the task editor for a new task. An empty-state layout is shown
 * whenever the loaded list is null or empty.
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
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.TimedTask;

import java.util.ArrayList;
import java.util.List;

public class TaskListActivity extends AppCompatActivity {

    RecyclerView rv;

    TaskListAdapter adapter;

    /**
     * Null until the first successful load, and the adapter and checkEmpty both read it directly.
     */
    private List<TimedTask> taskList;

    private TextView tvGroupName;

    private ProgressDialog progressDialog;

    /**
     * -1 marks a missing group id, and onCreate rejects it.
     */
    private int gid = -1;

    private String groupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);
        tvGroupName = findViewById(R.id.txt_group_name);
        rv = findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new TaskListAdapter();
        rv.setAdapter(adapter);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        progressDialog.setCancelable(false);
        gid = getIntent().getIntExtra("gid", -1);
        groupName = getIntent().getStringExtra("group_name");

        // A missing group_name or a negative gid shows a toast and finishes the activity.
        if (gid < 0 || groupName == null) {
            Toast.makeText(getApplication(), "参数错误", Toast.LENGTH_SHORT).show();
            finish();
        }

        tvGroupName.setText(groupName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so tasks created, edited or deleted on other screens show up on
        // return.
        loadTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void loadTask() {
        progressDialog.show();
        // Fetches the group's tasks. Each response hides the progress dialog, and the activity is
        // the lifecycle owner.
        HttpApiInstance.api.listTask(gid).observe(this, new Observer<ApiResponse<ArrayList<TimedTask>>>() {
            @Override
            public void onChanged(ApiResponse<ArrayList<TimedTask>> apiResponse) {
                progressDialog.hide();
                if (apiResponse != null) {
                    if (apiResponse.hasNetworkError()) {
                        showLoadingError("网络异常");
                        // A network error returns early and skips checkEmpty; service errors fall
                        // through, so the empty state updates anyway.
                        return;
                    } else if (apiResponse.data != null) {
                        TaskListActivity.this.taskList = apiResponse.data;
                        adapter.notifyDataSetChanged();
                    } else {
                        showLoadingError("服务异常");
                    }
                } else {
                    showLoadingError("服务异常");
                }
                checkEmpty();
            }
        });
    }

    /**
     * Non-cancelable: cancel closes the activity and retry calls loadTask again.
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
                        loadTask();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void checkEmpty() {
        if (taskList == null || taskList.size() == 0) {
            findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_empty).setVisibility(View.GONE);
        }
    }

    private class TaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TimedTask task;
        private TextView tvName;

        public TaskViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
        }

        public void setData(TimedTask data) {
            task = data;
            tvName.setText(data.title);
        }

        /**
         * Sends the task's fields under the same keys that TaskActivity.fill reads.
         */
        @Override
        public void onClick(View v) {
            Intent i = new Intent(v.getContext(), TaskActivity.class);
            i.putExtra("gid", task.gid);
            i.putExtra("id", task.id);
            i.putExtra("cron", task.cron);
            i.putExtra("enabled", task.enabled);
            i.putExtra("title", task.title);
            startActivity(i);
        }
    }

    private class TaskListAdapter extends RecyclerView.Adapter {

        public TaskListAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.name_item_layout, parent, false);
            return new TaskViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TaskViewHolder) holder).setData(taskList.get(position));
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty before the first load finishes.
            return taskList == null ? 0 : taskList.size();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated with no permission check, so every user sees the new-task item.
        getMenuInflater().inflate(R.menu.task_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_new:
                // Only gid is passed, so the editor gets no existing task id.
                Intent intent = new Intent(this, ActivityEditTask.class);
                intent.putExtra("gid", gid);
                startActivity(intent);
                break;
        }
        return true;
    }
}
