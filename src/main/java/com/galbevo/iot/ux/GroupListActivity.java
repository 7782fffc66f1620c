/*
 * Shows the user's hardware groups in a vertical list and lets the user open a group for editing
 * or create a new one. On each resume the list is read from the shared DataCache. Only when the
 * cache holds no list is it fetched over HTTP, stored back into the cache and shown. The groupList
 * field is the one source read by both the adapter and the empty-state check, so it must be set
 * before either of them runs. A load failure opens a blocking dialog that offers a retry or leaves
 * the screen.
 */
package com.galbevo.iot.ux;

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

import com.galbevo.iot.R;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.PermissionDef;

import java.util.ArrayList;
import java.util.List;

public class GroupListActivity extends AppCompatActivity {

    RecyclerView rv;
    GroupListAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Shared by onResume, loadData, checkEmpty and the adapter. Null means not loaded yet, and it
     * is shown as an empty list.
     */
    private List<HardwareGroup> groupList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);

        rv = findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new GroupListAdapter();
        rv.setAdapter(adapter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        // Not cancelable, so the back key cannot dismiss it while a request is running. The
        // observer hides it on every response.
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cache is read on every resume, so a list changed in another screen shows up when the
        // user returns here, without a new request.
        groupList = DataCache.getInstance().getGroupList();
        if (groupList == null) {
            // The request is asynchronous, so the two calls below still see null and show the
            // empty layout until the response arrives and repeats them.
            loadData();
        }

        checkEmpty();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void loadData() {
        progressDialog.show();

        // The result is observed with this activity as lifecycle owner, and each emitted response
        // is handled in onChanged.
        HttpApiInstance.api.getGroup(UserSession.getInstance().getUid()).observe(this, new Observer<ApiResponse<ArrayList<HardwareGroup>>>() {
            @Override
            public void onChanged(ApiResponse<ArrayList<HardwareGroup>> response) {
                progressDialog.hide();
                if (response != null) {
                    // There are three outcomes: a network failure, a response without data, and
                    // success. Only success replaces groupList and the cached list.
                    if (response.hasNetworkError()) {
                        showLoadingError("网络异常");
                    } else {
                        if (response.data != null) {
                            groupList = response.data;
                            DataCache.getInstance().setGroupList(groupList);
                            adapter.notifyDataSetChanged();
                            checkEmpty();
                        } else {
                            showLoadingError("服务异常");
                        }
                    }
                } else {
                    showLoadingError("服务异常");
                }
            }
        });
    }

    /**
     * The dialog cannot be dismissed with back or by tapping outside. The user must either leave
     * the screen or retry, and retry calls loadData again, which shows the progress dialog.
     */
    private void showLoadingError(String message) {
        new AlertDialog.Builder(this)
                .setTitle("加载失败")
                .setMessage(message)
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

    private void checkEmpty() {
        // A null list and a list of size zero both count as empty.
        if (groupList == null || groupList.size() == 0) {
            findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_empty).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.group, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_new) {
            startActivity(new Intent(this, ActivityEditGroup.class));
        }

        // Returns true for every item, including items other than action_new.
        return true;
    }

    /**
     * Reads the activity's groupList directly. getItemCount returns 0 while the list is null, so
     * onBindViewHolder only runs once a list is present.
     */
    private class GroupListAdapter extends RecyclerView.Adapter {

        public GroupListAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.name_item_layout, parent, false);
            return new GroupViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((GroupViewHolder) holder).setData(groupList.get(position));
        }

        @Override
        public int getItemCount() {
            return groupList == null ? 0 : groupList.size();
        }
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Holds the bound group so that the click handler acts on the row's current data after the
         * view is recycled.
         */
        private HardwareGroup group;
        private TextView tvName;

        public GroupViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
        }

        public void setData(HardwareGroup group) {
            this.group = group;
            tvName.setText(group.name);
        }

        @Override
        public void onClick(View v) {
            // bit 4 of auth grants edit permission on the group
            if ((group.auth & PermissionDef.EDIT) != 0) {
                // Reached only when group.auth has the PermissionDef.EDIT bit set. The group id is
                // passed to GroupActivity as the "gid" extra.
                Intent intent = new Intent(v.getContext(), GroupActivity.class);
                intent.putExtra("gid", group.gid);
                startActivity(intent);
            } else {
                Snackbar.make(v, "您无权限修改该组，请联系分组管理员。", Snackbar.LENGTH_SHORT)
                        .show();
            }
        }
    }

}
