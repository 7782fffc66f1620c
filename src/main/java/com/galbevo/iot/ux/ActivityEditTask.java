package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.galbevo.iot.R;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.TimedTask;
import com.galbevo.iot.utils.CronTranslation;

/**
 * 添加或编辑定时任务。只有"gid"时新建任务，带"id"、"cron"、"enabled"、"title"时编辑该任务。
 * 执行时间由CronActivity选择，保存后打开任务页面显示保存的任务。
 */
public class ActivityEditTask extends AppCompatActivity {

    private static final int REQUEST_CRON = 1;

    private EditText editTitle;
    private Switch mTaskEnabled;
    private TextView tvTime;

    private boolean isUpdate = false;
    private int gid = -1;
    private int id = -1;
    private String cron;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_task);
        editTitle = findViewById(R.id.edit_title);
        mTaskEnabled = findViewById(R.id.switch_enabled);
        tvTime = findViewById(R.id.txt_time);

        gid = getIntent().getIntExtra("gid", -1);
        if (gid < 0) {
            Toast.makeText(getApplication(), "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        isUpdate = getIntent().hasExtra("id");
        if (isUpdate) {
            setTitle("编辑定时任务");
            id = getIntent().getIntExtra("id", -1);
            cron = getIntent().getStringExtra("cron");
            editTitle.setText(getIntent().getStringExtra("title"));
            mTaskEnabled.setChecked(getIntent().getIntExtra("enabled", 0) == 1);
            tvTime.setText(CronTranslation.CronTranslation(cron));
        } else {
            setTitle("添加定时任务");
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("请稍候...");
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * 选择执行时间
     */
    public void onSelectTime(View view) {
        Intent intent = new Intent(this, CronActivity.class);
        intent.putExtra("cron", cron);
        startActivityForResult(intent, REQUEST_CRON);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CRON && resultCode == RESULT_OK && data != null) {
            cron = data.getStringExtra("cron");
            tvTime.setError(null);
            tvTime.setText(CronTranslation.CronTranslation(cron));
        }
    }

    /**
     * 确定添加或修改
     */
    public void onConfirmClicked(View view) {
        editTitle.setError(null);
        String title = editTitle.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            editTitle.setError(getString(R.string.field_required));
            return;
        }
        if (TextUtils.isEmpty(cron)) {
            tvTime.setError("不能为空");
            showMsg("请选择执行时间");
            return;
        }

        TimedTask task = new TimedTask();
        task.gid = gid;
        task.title = title;
        task.cron = cron;
        task.enabled = mTaskEnabled.isChecked() ? 1 : 0;
        if (isUpdate) {
            task.id = id;
        }
        save(task);
    }

    private void save(final TimedTask task) {
        progressDialog.show();
        (isUpdate ? HttpApiInstance.api.updateTask(task) : HttpApiInstance.api.addTask(task))
                .observe(this, new Observer<ApiResponse<TimedTask>>() {
                    @Override
                    public void onChanged(@Nullable ApiResponse<TimedTask> response) {
                        progressDialog.hide();
                        if (response != null) {
                            if (response.hasNetworkError()) {
                                showMsg("网络异常，请稍候重试！");
                            } else if (response.isSuccessful()) {
                                // 新建的任务由服务器分配id
                                if (!isUpdate && response.data != null) {
                                    task.id = response.data.id;
                                }
                                Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
                                showTask(task);
                            } else {
                                showMsg("服务异常，请稍候重试！");
                            }
                        } else {
                            showMsg("服务异常，请稍候重试！");
                        }
                    }
                });
    }

    /**
     * 编辑时回到已打开的任务页面（onNewIntent重新加载），新建时打开新的任务页面
     */
    private void showTask(TimedTask task) {
        Intent i = new Intent(this, TaskActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("gid", task.gid);
        i.putExtra("id", task.id);
        i.putExtra("cron", task.cron);
        i.putExtra("enabled", task.enabled);
        i.putExtra("title", task.title);
        startActivity(i);
        finish();
    }

    private void showMsg(String msg) {
        Snackbar.make(tvTime, msg, Snackbar.LENGTH_SHORT).show();
    }
}
