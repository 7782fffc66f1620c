package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.galbevo.iot.model.CameraPlaformAccount;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Lists the camera platform accounts of the group passed as "gid" ("group_name" titles it). The
 * "new" menu item opens CameraAccountEditActivity to add one; a row opens it with the account as
 * JSON to view or delete it. The list reloads whenever the screen comes back.
 */
public class CameraPlatformActivity extends AppCompatActivity {

    private DataListAdapter adapter;
    private RecyclerView rv;

    private ArrayList<CameraPlaformAccount> dataList;
    private ProgressDialog progressDialog;
    private int gid = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_platform);
        rv = findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new DataListAdapter();
        rv.setAdapter(adapter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        progressDialog.setCancelable(false);
        gid = getIntent().getIntExtra("gid", -1);
        if (gid < 0) {
            Toast.makeText(getApplication(), "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String groupName = getIntent().getStringExtra("group_name");
        setTitle(TextUtils.isEmpty(groupName) ? getString(R.string.camera_account_title)
                : groupName + " - " + getString(R.string.camera_account_title));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gid >= 0) {
            loadData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void loadData() {
        progressDialog.show();
        HttpApiInstance.api.listCameraPlatformAccounts(gid).observe(this, new Observer<ApiResponse<ArrayList<CameraPlaformAccount>>>() {
            @Override
            public void onChanged(@Nullable ApiResponse<ArrayList<CameraPlaformAccount>> response) {
                progressDialog.hide();
                if (response == null) {
                    showLoadingError("服务异常");
                } else if (response.hasNetworkError()) {
                    showLoadingError("网络异常");
                } else if (!response.isSuccessful()) {
                    showLoadingError(TextUtils.isEmpty(response.message) ? "服务异常" : response.message);
                } else {
                    dataList = response.data;
                    adapter.notifyDataSetChanged();
                    findViewById(R.id.layout_empty).setVisibility(
                            dataList == null || dataList.isEmpty() ? View.VISIBLE : View.GONE);
                }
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
                        loadData();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private class DataListAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.name_item_layout, viewGroup, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder viewHolder, int i) {
            viewHolder.setData(dataList.get(i));
        }

        @Override
        public int getItemCount() {
            return dataList == null ? 0 : dataList.size();
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvName;
        private CameraPlaformAccount account;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
        }

        void setData(CameraPlaformAccount account) {
            this.account = account;
            tvName.setText(account.alias);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), CameraAccountEditActivity.class);
            intent.putExtra("gid", gid);
            intent.putExtra("account", new Gson().toJson(account));
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camera_platform, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new) {
            Intent intent = new Intent(this, CameraAccountEditActivity.class);
            intent.putExtra("gid", gid);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
