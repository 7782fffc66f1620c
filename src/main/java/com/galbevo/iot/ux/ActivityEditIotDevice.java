/*
 * Lets the user add a device to a hardware group or edit or delete one already in it; the mode
 * depends on whether the group already holds the MAC passed in the launching intent. onCreate
 * reads the intent, picks the mode, shows rows that suit the device type and wires the OK and
 * delete buttons to doAddDevice, doUpdate or doDelete. Each of those posts to the server through a
 * LiveData observer and updates DataCache on success. Camera devices take extra steps: an account
 * is picked, its token is refreshed if it expires within an hour, the camera is registered through
 * YsOpenApi and then with the server. The one progressDialog is shown before each request and
 * hidden in its callback.
 */
package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.galbevo.iot.R;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.EmptyDataBean;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.http.YsOpenApi;
import com.galbevo.iot.http.bean.EzvizAccessTokenInfo;
import com.galbevo.iot.model.CameraPlaformAccount;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.SimCardInfo;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.videogo.EzvizApplication;
import com.videogo.devicemgt.EZDeviceSettingActivity;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZProbeDeviceInfoResult;
import com.videogo.util.ConnectionDetector;

import ezviz.ezopensdk.configwifi.ApConfigWifiPresenterForFullSdk;
import ezviz.ezopensdk.configwifi.SmartConfigWifiPresenterForFullSdk;
import ezviz.ezopensdk.configwifi.SoundWaveConfigWifiPresenterForFullSdk;
import ezviz.ezopensdkcommon.configwifi.AutoWifiPrepareStepOneActivity;
import ezviz.ezopensdkcommon.configwifi.ConfigWifiExecutingActivityPresenter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Screen state lives in fields rather than locals because the many anonymous listeners and
 * observers below read and write it after onCreate has returned.
 */
public class ActivityEditIotDevice extends AppCompatActivity {
    private EditText mEditName;
    private Switch mSwitchCallEnabled;
    /**
     * Holds the stream URI. Its row is shown only for TYPE_RTSP_IPC, but its text is read into
     * device.uri on every save, whatever the type.
     */
    private EditText mEditUri;

    /**
     * Filled after the first successful account-list request so later taps on the account row skip
     * the network. It stays null until then, so a failed request is simply retried on the next
     * tap.
     */
    private ArrayList<CameraPlaformAccount> mCameraAccounts;
    /**
     * Set when the user picks an account in doSelectIpcAccount. prepareAddYsDevice reads its
     * appkey, secret and expiry, and doAddYsDevice reads its token. It must therefore be set
     * before a camera is added, which the appAccount == -1 check in the OK handler enforces.
     */
    private CameraPlaformAccount mCameraAccount;

    /**
     * In edit mode this is whatever group.getDevice returned. In add mode it is a new object built
     * from the intent extras. The OK handler writes the form values into it before sending it.
     */
    private IotDevice device;
    /**
     * True only when the group has no device with the given MAC. It hides delete, changes the OK
     * path and stops onOptionsItemSelected from calling postAddDevice.
     */
    private boolean isAddMode;

    /**
     * One dialog is reused for every request. It is not cancelable, so the user cannot act on the
     * screen while a call is pending.
     */
    private ProgressDialog progressDialog;
    private HardwareGroup group;
    private SimCardInfo simCardInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_iot_device);
        mEditName = findViewById(R.id.edit_name);
        mSwitchCallEnabled = findViewById(R.id.switch_offlinecall_enabled);
        mEditUri = findViewById(R.id.txt_uri);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("请稍候...");
        progressDialog.setCancelable(false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        String mac = intent.getStringExtra("mac");
        // A missing gid becomes -1. The null check on the group below then decides whether the
        // screen can go on.
        int gid = intent.getIntExtra("gid", -1);
        group = DataCache.getInstance().getHardwareGroup(gid);
        // Both a non-empty MAC and a known group are required. Because finish() only schedules the
        // close, the rest of the setup sits in the else branch so it never runs on bad input.
        if (TextUtils.isEmpty(mac) || group == null) {
            Toast.makeText(this, R.string.error_wrong_device_info, Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else {
            // a device not yet in the group is a new one, use add mode
            device = group.getDevice(mac);
            if (device == null) {
                isAddMode = true;
                device = new IotDevice();
                device.mac = mac;
                // Missing extras come through as -1 for ints and null for strings and are copied
                // as they are. A type of -1 therefore falls to the generic title branch below.
                device.function = intent.getIntExtra("function", -1);
                device.model = intent.getStringExtra("model");
                device.type = intent.getIntExtra("type", -1);
                device.verify = intent.getStringExtra("verify_code");
                device.gid = gid;
                // type 100: Ezviz camera, type 101: video stream
                if (device.type == IotDevice.TYPE_EZVIZ_IPC) {
                    setTitle("添加萤石摄像机");
                    // -1 marks "no account chosen yet". Picking an account in doSelectIpcAccount
                    // replaces it with the account id, and only then will the OK handler accept a
                    // camera.
                    device.appAccount = -1;
                    findViewById(R.id.ll_ipc_account).setVisibility(View.VISIBLE);
                } else if (device.type == IotDevice.TYPE_RTSP_IPC) {
                    setTitle("添加视频流");
                    device.appAccount = -1;
                    findViewById(R.id.ll_dev_uri).setVisibility(View.VISIBLE);
                } else {
                    setTitle(getString(R.string.device_add));
                }
                // There is nothing to delete before the device exists, so add mode hides the
                // button.
                findViewById(R.id.btn_delete).setVisibility(View.GONE);
            } else {
                // LAN, Wi-Fi and camera devices get a network-config button.
                // onNetworkConfigClicked then picks the LAN config screen or the camera Wi-Fi flow
                // by type.
                if (device.type == IotDevice.TYPE_LAN
                        || device.type == IotDevice.TYPE_WIFI
                        || device.type == IotDevice.TYPE_EZVIZ_IPC) {
                    Button configBt = findViewById(R.id.btn_network_config);
                    configBt.setVisibility(View.VISIBLE);
                    configBt.setOnClickListener(onNetworkConfigClicked);
                }
                // Only camera devices get the settings button. It needs a valid SDK token first,
                // which checkIpcAccessTokenAndStart arranges.
                if (device.type == IotDevice.TYPE_EZVIZ_IPC) {
                    Button configBt = findViewById(R.id.btn_ipc_settings);
                    configBt.setVisibility(View.VISIBLE);
                    configBt.setOnClickListener(onIpcSettingClicked);
                } else if (device.type == IotDevice.TYPE_RTSP_IPC) {
                    findViewById(R.id.ll_dev_uri).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_model).setVisibility(View.GONE);
                } else {
                    // The offline-call switch appears only for types other than the two camera
                    // types. The stored value is 1 for on and any other value shows as off.
                    findViewById(R.id.ll_offlinecall_enabled).setVisibility(View.VISIBLE);
                    mSwitchCallEnabled.setChecked(device.offlineCallEnabled == 1);
                }
            }
            if (!TextUtils.isEmpty(device.name)) {
                mEditName.setText(device.name);
                // Putting the cursor after the last character lets the user append to the name
                // without tapping first.
                mEditName.setSelection(device.name.length());
            }
            if (!TextUtils.isEmpty(device.firmware)) {
                findViewById(R.id.ll_firmware).setVisibility(View.VISIBLE);
            }
            // The SIM status button appears only when an ICCID is known. The ICCID is passed to
            // ActivitySimStatus when the button is clicked.
            if (!TextUtils.isEmpty(device.iccid)) {
                findViewById(R.id.btn_sim_state).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_sim_state)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ActivityEditIotDevice.this, ActivitySimStatus.class);
                                intent.putExtra("iccid", device.iccid);
                                startActivity(intent);
                            }
                        });
            }
            ((TextView)findViewById(R.id.txt_mac)).setText(device.mac);
            ((TextView)findViewById(R.id.txt_model)).setText(device.model);
            ((TextView)findViewById(R.id.txt_firmware)).setText(String.valueOf(device.firmware));
            ((TextView)findViewById(R.id.txt_type)).setText(IotDevice.typeString(device.type));
            ((TextView)findViewById(R.id.txt_function)).setText(String.valueOf(device.function));
            // A device with no URI leaves the field empty. Note that the field then reads back as
            // an empty string, not null.
            mEditUri.setText(device.uri);
            findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is trimmed, so a name of only spaces counts as empty and is
                    // rejected below.
                    String name = mEditName.getText().toString().trim();
                    // The switch is turned into 1 or 0 to match the integer offlineCallEnabled
                    // field it is compared with and stored into.
                    int callEnabled = mSwitchCallEnabled.isChecked() ? 1 : 0;
                    String uri = mEditUri.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        Snackbar .make(v, R.string.error_empty_device_name, Snackbar.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    // Add mode copies every form value into the new device and stamps it with the
                    // current session's uid.
                    if (isAddMode) {
                        device.name = name;
                        device.uid = UserSession.getInstance().getUid();
                        device.offlineCallEnabled = callEnabled;
                        device.uri = uri;
                        if(device.type == IotDevice.TYPE_EZVIZ_IPC){
                            // Example: the user fills in a name but never opens the account
                            // dialog, so appAccount is still -1 and a message asks them to pick an
                            // account.
                            if(device.appAccount == -1){
                                showMsg("请选择摄像头账户");
                                return;
                            }
                            // The Runnable runs only after prepareAddYsDevice has a token valid
                            // for at least an hour. It then registers the camera through
                            // YsOpenApi, and on success doAddYsDevice calls doAddDevice.
                            prepareAddYsDevice(mCameraAccount, device, new Runnable() {
                                @Override
                                public void run() {
                                    doAddYsDevice(device);
                                }
                            });
                        }else{
                            // Every non-camera type, stream devices included, goes straight to the
                            // server.
                            doAddDevice(device);
                        }
                    } else {
                        // If nothing changed the screen closes without a request. TextUtils.equals
                        // treats two nulls as equal, but a null stored URI against the empty field
                        // text counts as a change and sends an update.
                        if (TextUtils.equals(device.name, name)
                                && callEnabled == device.offlineCallEnabled
                                && TextUtils.equals(uri, device.uri)) {
                            finish();
                        } else {
                            // The new values are written into the device before doUpdate because
                            // updateDevice sends the device object itself.
                            device.name = name;
                            device.offlineCallEnabled = callEnabled;
                            device.uri = uri;
                            doUpdate(device);
                        }
                    }
                }
            });
            findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm dialog is not cancelable. Only the positive button reaches
                    // doDelete; the negative one just dismisses.
                    new AlertDialog.Builder(ActivityEditIotDevice.this)
                            .setMessage("请确认是否要删除")
                            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doDelete();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog may still be showing if the activity is destroyed mid-request. Dismissing it
        // here keeps its window from outliving the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The static flag is set on every destroy, including cancel and back, not only after a
        // successful change.
        MainActivity.sRefreshFlag = true;
    }

    /**
     * Gets a usable SDK token, then the camera's device info, then opens the settings screen. It
     * tries the group's token cache first, then the server, then YsOpenApi if the server's token
     * is close to expiry. The token must be pushed into the SDK before GetCameraInfoTask runs,
     * because that task calls the SDK.
     */
    private void checkIpcAccessTokenAndStart(final IotDevice device) {
        // The group is looked up again by the device's own gid. This local shadows the field of
        // the same name.
        final HardwareGroup group = DataCache.getInstance().getHardwareGroup(device.gid);
        EzvizAccessTokenInfo token = group.getEzvizTokenCache(device.appAccount);
        // A cache miss goes to the server. A hit skips every request and uses the cached token as
        // it is.
        if (token == null) {
            progressDialog.show();
            HttpApiInstance.api.getEzvizAccessToken(device.appAccount).observe(this, new Observer<ApiResponse<EzvizAccessTokenInfo>>() {
                @Override
                public void onChanged(ApiResponse<EzvizAccessTokenInfo> response) {
                    progressDialog.hide();
                    // The checks run in this order so that response.data is only read once the
                    // response exists, has no network error and has a successful HTTP status.
                    if (response == null) {
                        showMsg("服务不可用");
                    } else if (response.hasNetworkError()) {
                        showMsg("网络异常");
                    } else if (!response.isHttpSuccessful()) {
                        showMsg("服务不可用");
                    } else if (response.result == 2003) {
                        showMsg("超时未响应");
                    } else if (response.data.accessToken == null) {
                        showMsg("服务不可用");
                    } else if ((response.data.expireTime - System.currentTimeMillis()) < 60 * 60 * 1000) {
                        // token expires within an hour, fetch a fresh one
                        fetchTokenFromYs(group, device, response.data.appKey, response.data.appSecret);
                    } else {
                        // Caching by account id lets the next settings tap skip the request.
                        group.updateEzvizTokenCache(device.appAccount, response.data);
                        EzvizApplication.updateSdkToken(response.data.appKey, response.data.accessToken, response.data.expireTime);
                        // Device info is fetched once and kept on the device, so later taps go
                        // straight to doLaunchIpcSettings.
                        if (device.ezDeviceInfo == null) {
                            new GetCameraInfoTask().execute(device.mac);
                        } else {
                            doLaunchIpcSettings();
                        }
                    }
                }
            });
        } else {
            // The cached token is pushed into the SDK before any SDK call, just as on the network
            // path.
            EzvizApplication.updateSdkToken(token.appKey, token.accessToken, token.expireTime);
            if (device.ezDeviceInfo == null) {
                new GetCameraInfoTask().execute(device.mac);
            } else {
                doLaunchIpcSettings();
            }
        }
    }

    /**
     * Asks YsOpenApi for a new token using the app key and secret the server returned. On success
     * it updates the group cache and the SDK, continues to device info or settings, and reports
     * the new token back to the server.
     */
    private void fetchTokenFromYs(final HardwareGroup group, final IotDevice device, String appKey, String appSecret) {
        progressDialog.show();
        YsOpenApi.getToken(appKey, appSecret).observe(this, new Observer<ApiResponse<EzvizAccessTokenInfo>>() {
            @Override
            public void onChanged(ApiResponse<EzvizAccessTokenInfo> response) {
                progressDialog.hide();
                if (response == null) {
                    showMsg("服务不可用");
                } else if (response.hasNetworkError()) {
                    showMsg("网络异常");
                } else if (!response.isHttpSuccessful()) {
                    showMsg("服务不可用");
                } else if (response.result == 2003) {
                    showMsg("超时未响应");
                } else if (response.data.accessToken == null) {
                    showMsg("服务不可用");
                } else {
                    // The cache and SDK are updated before GetCameraInfoTask starts, so its SDK
                    // call sees the new token.
                    group.updateEzvizTokenCache(device.appAccount, response.data);
                    EzvizApplication.updateSdkToken(response.data.appKey, response.data.accessToken, response.data.expireTime);
                    if (device.ezDeviceInfo == null) {
                        new GetCameraInfoTask().execute(device.mac);
                    } else {
                        doLaunchIpcSettings();
                    }
                    // The server update runs without tying it to this activity, and its result is
                    // ignored, so the settings flow does not wait on it.
                    HttpApiInstance.api.updateEzvizAccessToken(appKey, response.data.accessToken, response.data.expireTime)
                            .observeForever(new Observer<ApiResponse<EmptyDataBean>>() {
                                @Override
                                public void onChanged(ApiResponse<EmptyDataBean> emptyDataBeanApiResponse) {

                                }
                            });
                }
            }
        });
    }

    /**
     * Runs the SDK device-info call off the main thread. An error code is recorded in
     * doInBackground and read in onPostExecute on the main thread. Each execute needs a new
     * instance, and the code above always creates one.
     */
    private class GetCameraInfoTask extends AsyncTask<String, Void, EZDeviceInfo>{
        /**
         * Zero means no error. Any non-zero value sends onPostExecute to onError instead of
         * storing the result.
         */
        private int mErrorCode = 0;
        private boolean mHeaderOrFooter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected EZDeviceInfo doInBackground(String... deviceSerial) {
            // Without a network the SDK is not called at all, and a local error code is recorded
            // instead.
            if(!ConnectionDetector.isNetworkAvailable(getApplicationContext())) {
                // no network available
                mErrorCode = 120006;
                return null;
            }
            try {
                // Only the first argument is used: the device MAC, which the callers pass as the
                // camera serial.
                return EzvizApplication.getOpenSDK().getDeviceInfo(deviceSerial[0]);
            } catch (BaseException e) {
                // The code is taken from the exception's error object. The method then falls
                // through to return null.
                mErrorCode = e.getObject().errorCode;
            }
            return null;
        }

        @Override
        protected void onPostExecute(EZDeviceInfo result) {
            super.onPostExecute(result);
            progressDialog.hide();
            if (mErrorCode != 0) {
                onError(mErrorCode);
            } else {
                // The result is stored on the device so later settings taps skip this task.
                device.ezDeviceInfo = result;
                doLaunchIpcSettings();
            }
        }

        /**
         * 110002 and 110003 share one message that includes the code. 120018 has its own message
         * without a code. Every other code, including the local no-network value, gets a generic
         * message with the code appended.
         */
        protected void onError(int errorCode) {
            switch (errorCode){
                case 110002:
                case 110003:
                    showMsg("会话超时，错误代码：" + errorCode);
                    break;
                case 120018:
                    showMsg("该摄像机已被删除");
                    break;
                default:
                    showMsg("出错了，错误代码：" + errorCode);
                    break;
            }
        }
    }

    /**
     * Passes the stored device info to the SDK settings screen inside a nested Bundle under the
     * Bundle extra. It relies on ezDeviceInfo having been set by the token flow or
     * GetCameraInfoTask.
     */
    private void doLaunchIpcSettings() {
        Intent intent = new Intent(ActivityEditIotDevice.this, EZDeviceSettingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.videogo.EXTRA_DEVICE_INFO", device.ezDeviceInfo);
        intent.putExtra("Bundle", bundle);
        startActivity(intent);
    }

    /**
     * Takes a View so it can serve as a click handler. The account list is fetched at most once
     * per screen when the request succeeds; after that the cached list is reused.
     */
    public void onSelectIpcAccount(View view) {
        if(mCameraAccounts == null){
            progressDialog.show();
            HttpApiInstance.api.listCameraPlatformAccounts(device.gid).observe(this, new Observer<ApiResponse<ArrayList<CameraPlaformAccount>>>() {
                @Override
                public void onChanged(ApiResponse<ArrayList<CameraPlaformAccount>> response) {
                    progressDialog.hide();
                    if(response == null){
                        showMsg("服务异常，请稍候重试");
                        return;
                    }
                    if(response.hasNetworkError()){
                        showMsg("网络异常，请稍候重试");
                        return ;
                    }
                    // A successful response is cached even when its list is empty.
                    // doSelectIpcAccount then reports that no accounts exist.
                    if(response.isSuccessful()){
                        mCameraAccounts = response.data;
                        doSelectIpcAccount(response.data);
                    }else{
                        showMsg("服务异常，请稍候重试");
                    }
                }
            });
        }else{
            doSelectIpcAccount(mCameraAccounts);
        }
    }

    private void doSelectIpcAccount(final ArrayList<CameraPlaformAccount> accounts) {
        // Both a null and an empty list mean there is nothing to choose, and the user is told to
        // add a camera account first.
        if(accounts == null || accounts.size() == 0){
            showMsg("请先添加第三方摄像头账户");
            return;
        }
        final String[] items = new String[accounts.size()];
        for (int i = 0; i < items.length; i++){
            CameraPlaformAccount account = accounts.get(i);
            // Each entry shows the account alias, or its appkey when the alias is empty. Example:
            // alias "" and appkey K gives the label K.
            items[i] = TextUtils.isEmpty(account.alias)? account.appkey : account.alias;
        }
        new AlertDialog.Builder(ActivityEditIotDevice.this)
                .setTitle("")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked account becomes mCameraAccount and its id replaces the -1
                        // marker on the device, which unblocks the add path in the OK handler.
                        mCameraAccount = accounts.get(which);
                        device.appAccount = mCameraAccount.id;
                        ((TextView)findViewById(R.id.txt_ipc_account)).setText(items[which]);
                    }
                }).show();
    }

    /**
     * Makes sure the account's token has at least an hour left, then runs task. Example: expire is
     * now plus 30 minutes, and 1,800,000 is below 3,600,000, so a new token is fetched. With two
     * hours left (7,200,000 ms) the task runs at once.
     */
    private void prepareAddYsDevice(final CameraPlaformAccount account, final IotDevice device, final Runnable task) {
        // refresh the account token if it expires within an hour
        if(account.expire - System.currentTimeMillis() < 60*60*1000){
            progressDialog.show();
            YsOpenApi.getToken(account.appkey, account.secret).observe(this, new Observer<ApiResponse<EzvizAccessTokenInfo>>() {
                @Override
                public void onChanged(ApiResponse<EzvizAccessTokenInfo> response) {
                        progressDialog.hide();
                        if (response == null) {
                            showMsg("萤石服务异常");
                        } else if (response.hasNetworkError()) {
                            showMsg("网络异常");
                        } else if (!response.isHttpSuccessful()) {
                            showMsg("萤石服务异常");
                        } else if (response.result != 0) {
                            showMsg( response.message);
                        } else {
                            // The cache key is device.appAccount, which the OK handler has already
                            // set to this account's id.
                            group.updateEzvizTokenCache(device.appAccount, response.data);
                            // The account object is the same one held in mCameraAccount, so
                            // doAddYsDevice reads the new token from it.
                            account.expire = response.data.expireTime;
                            account.token = response.data.accessToken;
                            HttpApiInstance.api.updateEzvizAccessToken(account.appkey, response.data.accessToken, response.data.expireTime)
                                    .observeForever(new Observer<ApiResponse<EmptyDataBean>>() {
                                        @Override
                                        public void onChanged(ApiResponse<EmptyDataBean> emptyDataBeanApiResponse) {

                                        }
                                    });
                            // The task runs only after a token was stored. Every failure branch
                            // above leaves the user on the form.
                            task.run();
                        }
                    }
            });
        }else{
            // With enough time left the task runs at once on the calling thread.
            task.run();
        }
    }

    /**
     * Anchoring the Snackbar to the decor view lets it be shown from any callback, without a view
     * passed in.
     */
    private void showMsg(String msg) {
        Snackbar.make(getWindow().getDecorView(), msg, Snackbar.LENGTH_SHORT)
                .show();
    }

    /**
     * Asks the server to delete the device. On success it removes the device from DataCache and
     * applies the change before the result dialog appears.
     */
    private void doDelete() {
        progressDialog.show();
        HttpApiInstance.api.deleteDevice(device)
                .observe(ActivityEditIotDevice.this, new Observer<ApiResponse<EmptyDataBean>>() {
                    @Override
                    public void onChanged(ApiResponse<EmptyDataBean> response) {
                        progressDialog.hide();
                        if (response == null) {
                            new AlertDialog.Builder(ActivityEditIotDevice.this)
                                    .setTitle("提示")
                                    .setMessage("服务异常，请稍候重试")
                                    .setPositiveButton("确定", null)
                                    .setCancelable(false)
                                    .show();
                        } else {
                            // Kept in a final local so the dialog's click listener can decide
                            // whether to close the screen.
                            final boolean success = response.isSuccessful();
                            if (success) {
                                DataCache.getInstance().onRemoveDevice(group, device);
                                DataCache.getInstance().applayChanges();
                            }
                            StringBuilder builder = new StringBuilder();
                            builder.append(getString(R.string.device_delete));
                            // Example: a successful delete with server message m shows the delete
                            // text, the success word, then ":m". With an empty message nothing is
                            // appended.
                            builder.append(success ? "成功" : "失败");
                            if (!TextUtils.isEmpty(response.message)) {
                                builder.append(":").append(response.message);
                            }
                            new AlertDialog.Builder(ActivityEditIotDevice.this)
                                    .setTitle("提示")
                                    .setMessage(builder.toString())
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The screen closes only after a successful delete. On
                                            // failure the user stays and can retry.
                                            if(success){
                                                finish();
                                            }
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                });
    }

    /**
     * Sends the edited device to the server and reports the outcome in a dialog. The screen closes
     * only on success, and unlike add and delete this path does not touch DataCache.
     */
    private void doUpdate(final IotDevice device) {
        progressDialog.show();
        HttpApiInstance.api.updateDevice(device)
                .observe(ActivityEditIotDevice.this, new Observer<ApiResponse<EmptyDataBean>>() {
                    @Override
                    public void onChanged(ApiResponse<EmptyDataBean> response) {
                        progressDialog.hide();
                        if (response == null) {
                            new AlertDialog.Builder(ActivityEditIotDevice.this)
                                    .setTitle("提示")
                                    .setMessage("服务异常，请稍候重试")
                                    .setPositiveButton("确定", null)
                                    .setCancelable(false)
                                    .show();
                        } else {
                            final boolean success = response.isSuccessful();
                            new AlertDialog.Builder(ActivityEditIotDevice.this)
                                    .setTitle("提示")
                                    .setMessage( new StringBuilder().append(getString(R.string.tip_device_info_update))
                                            .append(success ? "成功" : "失败").toString())
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(success){
                                                finish();
                                            }
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                });
    }

    /**
     * Registers the device with the server. On success the device the server returned is added to
     * DataCache. A duplicate gets its own message, and some camera failures offer Wi-Fi setup.
     */
    private void doAddDevice(final IotDevice device) {
        progressDialog.show();
        HttpApiInstance.api.addDevice(device)
                .observe(ActivityEditIotDevice.this, new Observer<ApiResponse<IotDevice>>() {
                    @Override
                    public void onChanged(ApiResponse<IotDevice> response) {
                        progressDialog.hide();
                        if (response == null) {
                            new AlertDialog.Builder(ActivityEditIotDevice.this)
                                    .setTitle("提示")
                                    .setMessage("服务异常，请稍候重试")
                                    .setPositiveButton("确定", null)
                                    .setCancelable(false)
                                    .show();
                        } else {
                            if (response.isSuccessful()) {
                                // postAddDevice may open the LAN config screen for LAN or Wi-Fi
                                // devices, and it finishes this activity itself.
                                postAddDevice(response.data);
                                // The server's copy of the device, not the local one, is what goes
                                // into the cache.
                                DataCache.getInstance().onAddDevice(group, response.data);
                                DataCache.getInstance().applayChanges();
                                finish();
                            } else if(response.result == 1003){
                                new AlertDialog.Builder(ActivityEditIotDevice.this)
                                        .setTitle("提示")
                                        .setMessage(R.string.error_device_already_exist)
                                        .setPositiveButton("确定", null)
                                        .setCancelable(false)
                                        .show();
                            }else {
                                // The generic failure text is followed by ":" and the server
                                // message when there is one.
                                StringBuilder sb = new StringBuilder();
                                sb.append(getString(R.string.error_add_device));
                                if (!TextUtils.isEmpty(response.message)) {
                                    sb.append(":").append(response.message);
                                }
                                // these result codes mean the Ezviz camera is offline
                                final boolean isEzvizDeviceOffline = device.type == IotDevice.TYPE_EZVIZ_IPC
                                        && (response.result == 20002
                                        || response.result == 20007
                                        || response.result == 20011);
                                // Only for a camera whose result is one of the three listed codes
                                // is the network-setup hint appended. Clicking OK then starts the
                                // Wi-Fi flow.
                                if (isEzvizDeviceOffline) {
                                    sb.append(",");
                                    sb.append("请先为摄像机配置接入网络后再试！");
                                }
                                new AlertDialog.Builder(ActivityEditIotDevice.this)
                                        .setTitle("提示")
                                        .setMessage(sb.toString())
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (isEzvizDeviceOffline) {
                                                    launchEzvizWifiConfig();
                                                }
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            }
                        }
                    }
                });
    }

    /**
     * Adds the camera to the chosen account through YsOpenApi, using the MAC as serial and the
     * stored verify code. Only result 0 or 20017 goes on to the server through doAddDevice.
     */
    private void doAddYsDevice(final IotDevice device) {
        progressDialog.show();
        // The token comes from mCameraAccount, which prepareAddYsDevice has just refreshed when it
        // was close to expiry.
        YsOpenApi.addDevice(mCameraAccount.token, device.mac, device.verify).observe(this, new Observer<ApiResponse<Object>>() {
            @Override
            public void onChanged(ApiResponse<Object> response) {
                progressDialog.hide();
                if (response == null) {
                    showMsg("萤石服务异常，请稍候重试");
                } else if (response.hasNetworkError()) {
                    showMsg("网络异常");
                } else if (!response.isHttpSuccessful()) {
                    showMsg("萤石服务异常");
                } else if (response.result == 0
                        || response.result == 20017) {
                    // added now or already added to the account
                    doAddDevice(device);
                } else if(response.result == 20007){
                    new AlertDialog.Builder(ActivityEditIotDevice.this)
                            .setTitle("提示")
                            .setMessage("请先为摄像机配置接入网络后再试！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    launchEzvizWifiConfig();
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    // Other results are shown as "(code) message", formatted with the device's
                    // default locale.
                    showMsg(String.format(Locale.getDefault(), "(%d) %s", response.result, response.message));
                }
            }
        });
    }

    /**
     * Probes the camera off the main thread to learn which Wi-Fi setup modes it supports. It
     * registers an SDK presenter for each supported mode and then opens the first Wi-Fi setup
     * screen with flags for those modes.
     */
    private void launchEzvizWifiConfig(){
        progressDialog.show();
        new AsyncTask<Object, Object, EZProbeDeviceInfoResult>() {
            @Override
            protected EZProbeDeviceInfoResult doInBackground(Object[] params) {
                // The probe uses the device MAC as serial and the model as device type. It is a
                // blocking SDK call, which is why it runs in doInBackground.
                return EZOpenSDK.getInstance().probeDeviceInfo(device.mac, device.model);
            }

            @Override
            protected void onPostExecute(EZProbeDeviceInfoResult probeDeviceInfoResult) {
                progressDialog.hide();
                Intent intent = new Intent(ActivityEditIotDevice.this, AutoWifiPrepareStepOneActivity.class);
                intent.putExtra("SerialNo", device.mac);
                intent.putExtra("very_code", device.verify);
                // When the probe gives nothing usable, no presenter is registered and only the
                // unknown-mode flag is sent.
                if (probeDeviceInfoResult == null || probeDeviceInfoResult.getEZProbeDeviceInfo() == null) {
                    intent.putExtra("support_unknow_mode", true);
                } else {
                    // Example: supportAP 1, supportWifi 3 and supportSoundWave 0 register the AP
                    // and smart-config presenters and set support_Ap and support_Wifi. An AP value
                    // of 2 counts the same as 1.
                    if (probeDeviceInfoResult.getEZProbeDeviceInfo().getSupportAP() == 2
                            || probeDeviceInfoResult.getEZProbeDeviceInfo().getSupportAP() == 1) {
                        ConfigWifiExecutingActivityPresenter.addPresenter(new ApConfigWifiPresenterForFullSdk());
                        intent.putExtra("support_Ap", true);
                    }
                    if (probeDeviceInfoResult.getEZProbeDeviceInfo().getSupportWifi() == 3) {
                        ConfigWifiExecutingActivityPresenter.addPresenter(new SmartConfigWifiPresenterForFullSdk());
                        intent.putExtra("support_Wifi", true);
                    }
                    if (probeDeviceInfoResult.getEZProbeDeviceInfo().getSupportSoundWave() == 1) {
                        ConfigWifiExecutingActivityPresenter.addPresenter(new SoundWaveConfigWifiPresenterForFullSdk());
                        intent.putExtra("support_sound_wave", true);
                    }
                }
                // The model is sent as the device type and the full-SDK flag is always set,
                // whatever the probe returned.
                intent.putExtra("device_type", device.model);
                intent.putExtra("using_full_ezviz_sdk", true);
                startActivity(intent);
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here; the call defers to the default handling.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In edit mode any selected options item first calls postAddDevice. That may open LAN
        // config for LAN or Wi-Fi devices, and it always finishes this screen.
        if (!isAddMode) {
            postAddDevice(device);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * For LAN and Wi-Fi devices this opens the LAN config screen with the device name, MAC, type
     * and gid. Every type ends with this activity finishing.
     */
    private void postAddDevice(IotDevice device){
        if (device.type == IotDevice.TYPE_LAN
                || device.type == IotDevice.TYPE_WIFI) {
            Intent intent = new Intent(ActivityEditIotDevice.this, ActivityLANConfig.class);
            intent.putExtra("name", device.name);
            intent.putExtra("mac", device.mac);
            intent.putExtra("devType", device.type);
            intent.putExtra("gid", device.gid);
            startActivity(intent);
        }
        finish();

    }

    private void doDeleteFromYs(){

    }

    /**
     * Attached only in edit mode, for LAN, Wi-Fi and camera devices. The LAN branch builds the
     * same intent as postAddDevice but leaves this screen open.
     */
    private View.OnClickListener onNetworkConfigClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (device.type == IotDevice.TYPE_LAN
                    || device.type == IotDevice.TYPE_WIFI) {
                Intent intent = new Intent(ActivityEditIotDevice.this, ActivityLANConfig.class);
                intent.putExtra("name", device.name);
                intent.putExtra("mac", device.mac);
                intent.putExtra("devType", device.type);
                intent.putExtra("gid", device.gid);
                startActivity(intent);
            } else if (device.type == IotDevice.TYPE_EZVIZ_IPC) {
                launchEzvizWifiConfig();
            }
        }
    };

    /**
     * Attached only for camera devices in edit mode. It starts the token check, which ends in the
     * SDK settings screen.
     */
    private View.OnClickListener onIpcSettingClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkIpcAccessTokenAndStart(device);
        }
    };

}
