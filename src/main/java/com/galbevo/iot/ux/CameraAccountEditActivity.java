/*
 * Adds or removes a camera platform account for a group. With no valid "account" JSON extra it
 * acts as an add form: it validates the inputs, fetches an access token straight from YsOpenApi,
 * then registers the account plus token with the server through doAddAccount. With an account
 * extra it shows that account read-only and offers only deletion by id. Both paths use one
 * non-cancelable progress dialog, and show results in a snackbar or finish the activity.
 */
package com.galbevo.iot.ux;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.galbevo.iot.R;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.EmptyDataBean;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.http.YsOpenApi;
import com.galbevo.iot.model.CameraPlaformAccount;
import com.google.gson.Gson;

public class CameraAccountEditActivity extends AppCompatActivity {

    private TextView txtAlias;
    private TextView txtAppKey;
    private TextView txtAppSecret;

    private int gid;

    /**
     * Non-null only when an existing account was passed in; it decides between view/delete mode
     * and add mode.
     */
    private CameraPlaformAccount account;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_account_edit);

        txtAlias = findViewById(R.id.edit_alias);
        txtAppKey = findViewById(R.id.edit_appkey);
        txtAppSecret = findViewById(R.id.edit_appsecret);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("请稍候...");
        progressDialog.setCancelable(false);

        // A missing extra gives -1, which closes the screen before any other setup.
        gid = getIntent().getIntExtra("gid", -1);
        if (gid < 0) {
            finish();
            return;
        }

        // A missing extra or JSON that fails to parse leaves account null, so the screen falls
        // back to add mode.
        try {
            account = new Gson().fromJson(
                    getIntent().getStringExtra("account"),
                    CameraPlaformAccount.class);
        } catch (Exception e) { // eat it
        }

        if (account != null) {
            // The secret is never shown, only a fixed mask. All fields are locked, and the delete
            // button replaces the confirm button, so an existing account can only be removed, not
            // edited.
            txtAppSecret.setText("****************");
            txtAppKey.setText(account.appkey);
            txtAlias.setText(account.alias);

            txtAppSecret.setEnabled(false);
            txtAppKey.setEnabled(false);
            txtAlias.setEnabled(false);

            findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_ok).setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when no view has focus, because there is then no window token to hide the
     * keyboard from.
     */
    public static void hideInputMethod(Context context, Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(
                            focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void showMsg(String msg) {
        Snackbar.make(txtAlias, msg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Runs in two steps: first the token request to YsOpenApi, then, only if that succeeds, the
     * save to the server. Inputs are trimmed and checked in the order AppKey, secret, alias, and
     * the first empty one is reported.
     */
    public void onConfirmClicked(View view) {

        hideInputMethod(this, this);

        // This local shadows the account field, so the field stays null in add mode.
        CameraPlaformAccount account = new CameraPlaformAccount();

        account.alias = txtAlias.getText().toString().trim();
        account.appkey = txtAppKey.getText().toString().trim();
        account.secret = txtAppSecret.getText().toString().trim();
        account.gid = gid;

        if (TextUtils.isEmpty(account.appkey)) {
            showMsg("AppKey 不能为空");
            return;
        }
        if (TextUtils.isEmpty(account.secret)) {
            showMsg("AppSecret 不能为空");
            return;
        }
        if (TextUtils.isEmpty(account.alias)) {
            showMsg("别名不能为空");
            return;
        }

        progressDialog.show();
        // get access token from server directly
        YsOpenApi.getToken(account.appkey, account.secret)
                .observe(CameraAccountEditActivity.this, result -> {
                    progressDialog.hide();

                    if (result != null) {
                        if (result.hasNetworkError()) {
                            showMsg("网络异常，请稍候重试！");
                            return;
                        }

                        // A token is copied only when the call succeeded and returned data;
                        // otherwise the server's message is shown, or a generic one if it is
                        // empty.
                        if (result.isSuccessful() && result.data != null) {
                            account.token = result.data.accessToken;
                            account.expire = result.data.expireTime;

                            doAddAccount(account);

                        } else {
                            showMsg(TextUtils.isEmpty(result.message) ?
                                    "服务异常" : result.message);
                        }

                    } else {
                        showMsg("服务异常，请稍候重试！");
                    }
                });
    }

    /**
     * Saves the account together with its token and expiry. On success the activity finishes
     * without setting a result; on failure it stays open so the user can correct the inputs and
     * retry.
     */
    private void doAddAccount(CameraPlaformAccount account) {
        progressDialog.show();
        HttpApiInstance.api.addCameraPlatformAccount(account)
                .observe(this, result -> {
                    progressDialog.hide();
                    if (result != null) {
                        if (result.hasNetworkError()) {
                            showMsg("网络异常，请稍候重试！");
                            return;
                        }

                        if (result.isSuccessful()) {
                            finish();
                        } else {
                            showMsg(TextUtils.isEmpty(result.message) ?
                                    "服务异常" : result.message);
                        }
                    } else {
                        showMsg("服务异常，请稍候重试！");
                    }
                });
    }

    /**
     * Only acts in view mode. The confirmation warns that devices under the account have to be
     * deleted first.
     */
    public void onDeleteClick(View view) {
        if (account != null) {
            new AlertDialog.Builder(this)
                    .setTitle("移除帐号")
                    .setMessage("移除账号前需要删除该帐号下的设备，请确认是否要移除")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            delete();
                        }
                    })
                    .show();
        }
    }

    /**
     * Deletes by the loaded account's id. On success it sets RESULT_OK and finishes, so the caller
     * can tell that a removal happened.
     */
    private void delete() {
        progressDialog.show();
        HttpApiInstance.api.deleteCameraPlatformAccount(account.id)
                .observe(this, new Observer<ApiResponse<EmptyDataBean>>() {
                    @Override
                    public void onChanged(@Nullable ApiResponse<EmptyDataBean> emptyDataBeanApiResponse) {

                        progressDialog.hide();

                        if(emptyDataBeanApiResponse != null) {
                            if (emptyDataBeanApiResponse.hasNetworkError()) {
                                showMsg("网络异常");
                                return;
                            }

                            if (emptyDataBeanApiResponse.isSuccessful()) {
                                showMsg("删除成功");
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                showMsg(TextUtils.isEmpty(emptyDataBeanApiResponse.message) ?
                                        "服务异常" : emptyDataBeanApiResponse.message);
                            }
                        } else {
                            showMsg("服务异常");
                        }
                    }
                });
    }
}
