/*
 * Shows the members of one hardware group and lets the current account grant, change or revoke
 * their permissions, or hand the group to another phone number. The group id comes from the
 * launching intent and is resolved through DataCache; the activity closes if it cannot be found.
 * Each server call shows the shared progress dialog, then observes a LiveData-style response tied
 * to this activity's lifecycle, and updates groupUserList in place before telling the adapter to
 * redraw. Permissions are bitmasks built in multi-choice dialogs, where item i of PERMS maps to
 * bit 1 << i.
 */
package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galbevo.iot.R;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.EmptyDataBean;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.GroupUser;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.PermissionDef;

import java.util.ArrayList;
import java.util.List;

public class AuthActivity extends AppCompatActivity {

    private EditText editPhoneNum;
    private TextView tvName;

    /**
     * Backing list for the adapter and the view holders, which read it by position. It is null
     * until the first successful load, and is then replaced on each reload or changed in place by
     * the add, update and delete callbacks.
     */
    List<GroupUser> groupUserList;

    private ProgressDialog progressDialog;
    RecyclerView rv;

    /**
     * Working bitmask shared by both permission dialogs. Each dialog resets it when it opens, and
     * its checkbox callbacks then set or clear bits in it.
     */
    private int editPermission = 0;
    /**
     * The order fixes the bit positions: item 0 is bit 1, item 1 is bit 2 and item 2 is bit 4.
     */
    private final String[] PERMS = new String[]{
            "查看",
            "控制",
            "编辑"
    };

    HardwareGroup group;

    private int gid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        editPhoneNum = findViewById(R.id.edit_phone_num);
        String name = getIntent().getStringExtra("group_name");
        ((TextView)findViewById(R.id.txt_group_name)).setText(name);
        // A missing extra gives -1, which then fails the cache lookup below.
        gid = getIntent().getIntExtra("gid", -1);

        // The return matters: without it, setup would go on to read fields of a null group.
        group = DataCache.getInstance().getHardwareGroup(gid);
        if (group == null) {
            Toast.makeText(this, "参数无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Ownership transfer is offered only when this account's permission on the group equals
        // OWNER.
        findViewById(R.id.btn_change_owner).setEnabled(group.auth == PermissionDef.OWNER);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("请稍候...");
        // Not cancelable, so the user cannot act while a request is running; every response
        // callback hides it again.
        progressDialog.setCancelable(false);

        rv = findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter is attached before any data arrives; its item count is 0 while groupUserList
        // is null.
        rv.setAdapter(new GroupUserListAdapter());

        loadUsers(gid);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog window from outliving the activity.
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Replaces the whole member list with the server's copy. Any failure opens a blocking dialog
     * rather than a snackbar, because the page has nothing to show without the list.
     */
    private void loadUsers(int gid) {
        progressDialog.show();
        HttpApiInstance.api.getGroupUserList(gid)
                .observe(AuthActivity.this, new Observer<ApiResponse<ArrayList<GroupUser>>>() {
                    @Override
                    public void onChanged(@Nullable ApiResponse<ArrayList<GroupUser>> arrayListApiResponse) {

                        // Hidden before any branching so that every outcome, including the early
                        // return, clears it.
                        progressDialog.hide();

                        if (arrayListApiResponse != null) {
                            if (arrayListApiResponse.hasNetworkError()) {
                                showLoadingError("网络异常");
                                return;
                            }

                            if (arrayListApiResponse.data != null) {
                                // The list reference is swapped for the new data, not merged, so
                                // any local edits are dropped.
                                groupUserList = arrayListApiResponse.data;
                                if (rv.getAdapter() != null) {
                                    rv.getAdapter().notifyDataSetChanged();
                                }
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
     * Cannot be dismissed by tapping outside. Cancel closes the activity, and Retry calls
     * loadUsers again with the gid field, so the user can leave only by succeeding or giving up.
     */
    private void showLoadingError(String msg) {
        new AlertDialog.Builder(AuthActivity.this)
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
                        loadUsers(gid);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Grants the permission bitmask to the given phone number. On success the returned member is
     * appended; a success with no data falls back to a full reload. A failure shows the server's
     * message.
     */
    private void addAuth(int gid, String phone, int auth) {
        progressDialog.show();
        HttpApiInstance.api.addGroupAuth(gid, phone, auth)
                .observe(AuthActivity.this, new Observer<ApiResponse<GroupUser>>() {
                    @Override
                    public void onChanged(@Nullable ApiResponse<GroupUser> groupUserApiResponse) {

                        progressDialog.hide();

                        if (groupUserApiResponse != null) {
                            if(groupUserApiResponse.hasNetworkError()) {
                                showSnackbar("网络异常");
                                return;
                            }

                            if (groupUserApiResponse.isSuccessful()) {
                                if (groupUserApiResponse.data != null) {
                                    groupUserList.add(groupUserApiResponse.data);
                                    if (rv.getAdapter() != null) {
                                        rv.getAdapter().notifyDataSetChanged();
                                    }
                                } else {
                                    // load again
                                    loadUsers(gid);
                                }
                            } else {
                                // update users
                                if (groupUserApiResponse.result == 1003) {
                                    loadUsers(gid);
                                }
                                showSnackbar(groupUserApiResponse.message);
                            }
                        } else {
                            showSnackbar("服务异常");
                        }
                    }
                });
    }

    /**
     * Sends a new bitmask for an existing member, then patches the local list with the member the
     * server returns.
     */
    private void updateAuth(int gid, int uid, int auth) {
        progressDialog.show();
        HttpApiInstance.api.updateGroupAuth(gid, uid, auth)
                .observe(AuthActivity.this, new Observer<ApiResponse<GroupUser>>() {
                    @Override
                    public void onChanged(@Nullable ApiResponse<GroupUser> groupUserApiResponse) {

                        progressDialog.hide();

                        if (groupUserApiResponse != null) {
                            if(groupUserApiResponse.hasNetworkError()) {
                                showSnackbar("网络异常");
                                return;
                            }

                            if (groupUserApiResponse.isSuccessful()) {
                                if (groupUserApiResponse.data != null) {
                                    // replace the existing entry of this user instead of adding a duplicate
                                    GroupUser updated = groupUserApiResponse.data;
                                    // Entries are matched by uid. For example, if the list holds
                                    // uids 5 and 9 and the server returns uid 9, slot 1 is
                                    // overwritten. A uid that is not present is appended instead.
                                    boolean replaced = false;
                                    for (int i = 0; i < groupUserList.size(); i++) {
                                        if (groupUserList.get(i).uid == updated.uid) {
                                            groupUserList.set(i, updated);
                                            replaced = true;
                                            break;
                                        }
                                    }
                                    if (!replaced) {
                                        groupUserList.add(updated);
                                    }
                                    if (rv.getAdapter() != null) {
                                        rv.getAdapter().notifyDataSetChanged();
                                    }
                                } else {
                                    // load again
                                    loadUsers(gid);
                                }

                            } else {
                                // Same rule as addAuth: code 1003 triggers a reload as well as the
                                // message.
                                if (groupUserApiResponse.result == 1003) {
                                    loadUsers(gid);
                                }
                                showSnackbar(groupUserApiResponse.message);
                            }
                        } else {
                            showSnackbar("服务异常");
                        }
                    }
                });
    }

    /**
     * The uid is read at the given index when the request is sent, and the same index position is
     * removed when the request succeeds.
     */
    private void deleteUser(final int index) {
        progressDialog.show();
        HttpApiInstance.api.deleteGroupAuth(gid, groupUserList.get(index).uid)
                .observe(AuthActivity.this, new Observer<ApiResponse<EmptyDataBean>>() {
                    @Override
                    public void onChanged(@Nullable ApiResponse<EmptyDataBean> 	emptyDataBeanApiResponse) {

                        progressDialog.hide();

                        if (emptyDataBeanApiResponse != null) {
                            if(emptyDataBeanApiResponse.hasNetworkError()) {
                                showSnackbar("网络异常");
                                return;
                            }

                            if (emptyDataBeanApiResponse.isSuccessful()) {
                                groupUserList.remove(index);
                                if (rv.getAdapter() != null) {
                                    rv.getAdapter().notifyDataSetChanged();
                                }
                            } else {
                                showSnackbar(emptyDataBeanApiResponse.message);
                            }
                        } else {
                            showSnackbar("服务异常");
                        }
                    }
                });
    }

    /**
     * Anchored to the recycler view, which exists whenever a request can have been started.
     */
    private void showSnackbar(String msg) {
        Snackbar.make(rv, msg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Validates the trimmed phone number, then asks for permissions in a dialog that starts with
     * only the first item (view) checked.
     */
    public void onAuthClick(View view) {

        String phone = editPhoneNum.getText().toString().trim();
        if (phone.length() == 0) {
            editPhoneNum.setError("不能为空");
            return;
        }

        boolean[] hasCheckedFlags = new boolean[]{true, false, false};
        // Matches the initial flags {true, false, false}, so that the mask and the checkboxes
        // agree before any tap.
        editPermission = 0x0001;

        new AlertDialog.Builder(this)
                .setMultiChoiceItems(PERMS, hasCheckedFlags, (dialog, which, isChecked) -> {
                            if (isChecked) {
                                editPermission |= 1 << which;
                                editPermission |= 1; // add view permission
                            } else {
                                editPermission &= ~(1 << which);
                            }
                        }
                )
                .setPositiveButton("确定", (dialog, which) -> {
                    // Only a fully cleared mask is 0; in that case nothing is sent and a message
                    // is shown instead.
                    if (editPermission == 0) {
                        showSnackbar("未勾选权限");
                    } else {
                        addAuth(gid, phone, editPermission);
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Holds one row. It records the position and member it was last bound to, so that a click
     * edits that member and a removal targets that position.
     */
    private class GroupUserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvName;

        private int index;
        private GroupUser groupUser;

        public GroupUserViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
        }

        public void bindData(int index) {
            this.index = index;

            groupUser = groupUserList.get(index);
            // An empty name shows just the phone number; otherwise the row shows the name, then a
            // space, then the phone number.
            if (TextUtils.isEmpty(groupUser.name)) {
                tvName.setText(groupUser.phone);
            } else {
                tvName.setText(String.format("%s %s", groupUser.name, groupUser.phone));
            }
        }

        @Override
        public void onClick(View v) {
            // cannot edit admin
            if (groupUser.auth == PermissionDef.OWNER) {
                showSnackbar("该用户为管理员，不可编辑");
                return;
            }

            // Checkboxes are seeded from the member's current bits, view included.
            boolean[] hasCheckedFlags = new boolean[]{false, false, false, false, false, false, false};
            // The mask starts from the member's current bits, so confirming without changes
            // resends the same value.
            editPermission = groupUser.auth;

            for(int i = 0; i < hasCheckedFlags.length; i++) {
                // Bits 0 to 6 are tested; for example, auth 3 checks flags 0 and 1 and leaves the
                // rest unchecked.
                if ((groupUser.auth & (1 << i)) != 0) {
                    hasCheckedFlags[i] = true;
                }
            }

            new AlertDialog.Builder(AuthActivity.this)
                    .setMultiChoiceItems(PERMS, hasCheckedFlags, (dialog, which, isChecked) -> {
                                if (isChecked) {
                                    editPermission |= 1 << which;
                                    editPermission |= 1; // add view permission
                                } else {
                                    editPermission &= ~(1 << which);
                                }
                            }
                    )
                    .setPositiveButton("确定", (dialog, which) -> {
                        // Clearing every box is treated as a request to remove the member: it goes
                        // to the removal confirmation instead of sending a zero mask.
                        if (editPermission == 0) {
                            doConfirmDelete(index);
                        } else {
                            updateAuth(gid, groupUser.uid, editPermission);
                        }
                    })
                    .setNeutralButton("移除用户", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doConfirmDelete(index);
                        }
                    })
                    .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Single view type; every row is inflated from the same layout and bound by position from
     * groupUserList.
     */
    private class GroupUserListAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.name_item_layout, parent, false);
            return new GroupUserViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((GroupUserViewHolder)holder).bindData(position);
        }

        @Override
        public int getItemCount() {
            // Guards the period before the first load finishes.
            return groupUserList == null ? 0 : groupUserList.size();
        }
    }

    /**
     * Adds a confirmation step before deleteUser, passing along the row position taken from the
     * view holder.
     */
    private void doConfirmDelete(final int index) {
        new AlertDialog.Builder(AuthActivity.this)
                .setTitle("移除用户")
                .setMessage("请确认是否要从该组移除该用户！")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteUser(index);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Needs a non-empty trimmed phone number, then warns that the current account will lose access
     * to the group before transferring it.
     */
    public void onChangeOwnerClick(View v) {
        String phone = editPhoneNum.getText().toString().trim();
        if (phone.length() == 0) {
            editPhoneNum.setError("不能为空");
            return;
        }

        new AlertDialog.Builder(AuthActivity.this)
                .setMessage("分组被转出后，当前帐号将不能继续访问。请确认是否将分组转与用户 " + phone)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the cached group's gid and uid rather than the gid field.
                        doChangeOwner(group.gid, group.uid, phone);
                    }
                })
                .show();
    }

    /**
     * Transfers ownership. On success the group is removed from DataCache and the group list is
     * opened, and this activity finishes because the account can no longer reach the group. A
     * failure shows the server's message and leaves the page as it is.
     */
    private void doChangeOwner(int gid, int uid, String phone) {
        progressDialog.show();
        HttpApiInstance.api.groupOwnerChange(gid, uid, phone)
                .observe(this, new Observer<ApiResponse<EmptyDataBean>>() {
                    @Override
                    public void onChanged(@Nullable ApiResponse<EmptyDataBean> 	emptyDataBeanApiResponse) {
                        progressDialog.hide();

                        if (emptyDataBeanApiResponse != null) {
                            if (emptyDataBeanApiResponse.hasNetworkError()) {
                                showSnackbar("网络异常");
                                return;
                            }

                            if (emptyDataBeanApiResponse.isSuccessful()) {
                                // remove group from caching
                                DataCache.getInstance().removeGroup(group);
                                startActivity(new Intent(getBaseContext(), GroupListActivity.class));
                                finish();
                            } else {
                                showSnackbar(emptyDataBeanApiResponse.message);
                            }
                        } else {
                            showSnackbar("服务异常");
                        }
                    }
                });
    }
}
