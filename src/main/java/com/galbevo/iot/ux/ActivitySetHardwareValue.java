/*
 * Lets the user write one numeric value to a hardware point of a device. onCreate calls
 * loadParams, which looks up the group and hardware named by the "gid" and "id" extras in
 * DataCache and copies unit, devId, name and both addresses into fields. It then calls initView,
 * which shows them. onSetValue parses the typed number and sends it through sendCustomCmd as a map
 * keyed by addr2. The observer turns the response into a dialog, and only success closes the
 * screen.
 */
package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galbevo.iot.R;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.EmptyDataBean;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.iotdevice.IotDevice;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class ActivitySetHardwareValue extends AppCompatActivity {

    private TextView txtAddress;
    private TextView txtAddress2;
    private TextView txtDevName;
    private TextView editHwName;
    private TextView editSetValue;
    private TextView txtUnit;

    private int[] typeIds;
    /**
     * Must have a non-empty addr2, because that address is the key the value is written under;
     * loadParams rejects hardware without one.
     */
    protected Hardware hardware;
    private HardwareGroup group;
    private IotDevice device;
    private View progressBar;

    private ProgressDialog progressDialog;

    private int id = -1;
    private String name;
    private String address = null;
    private String address2 = null;
    private String unit;
    private View vAddr2;
    private View vUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_hardware);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("请稍候");
        progressDialog.setCancelable(false);

        // loadParams must run first, because initView reads the fields it fills. When loadParams
        // calls finish(), onCreate still goes on into initView, which is why initView checks each
        // field for null.
        loadParams();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void initView() {
        progressBar = findViewById(R.id.progressBar);
        txtAddress = findViewById(R.id.txtAddress);
        txtAddress2 = findViewById(R.id.txtAddress2);
        txtDevName = findViewById(R.id.txtDevName);
        editHwName = findViewById(R.id.editHwName);
        editSetValue = findViewById(R.id.edit_set_value);
        txtUnit = findViewById(R.id.txtUnit);
        vAddr2 = findViewById(R.id.addr2_view);
        vUnit = findViewById(R.id.unit_view);

        if (address != null) {
            txtAddress.setText(address);
        }
        if (address2 != null) {
            txtAddress2.setText(address2);
        }
        // group is null when loadParams rejected the parameters
        if (group != null) {
            device = group.getDevice(devId);
        }
        if (device != null) {
            txtDevName.setText(device.name);
        }
        if (name != null) {
            editHwName.setText(name);
        }
        if (unit != null) {
            txtUnit.setText(unit);
        }
    }

    /**
     * Set by loadParams from the hardware before initView uses it to find the device; it stays -1
     * when the parameters were rejected.
     */
    private int devId = -1;

    private void loadParams() {
        typeIds = getResources().getIntArray(R.array.hwTypeId);
        int gid = getIntent().getIntExtra("gid", -1);

        group = DataCache.getInstance().getHardwareGroup(gid);
        if (group == null) {
            Toast.makeText(this, "参数错误，请同步数据后重试！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        id = getIntent().getIntExtra("id", -1);
        hardware = group.getHardware(id);

        // Both cases close the screen with the same sync hint, and the fields keep their defaults
        // (null, -1).
        if (hardware == null || TextUtils.isEmpty(hardware.addr2)) {
            Toast.makeText(this, "参数错误，请同步数据后重试！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        unit = hardware.unit;
        devId = hardware.devId;
        name = hardware.name;
        address = hardware.addr;
        address2 = hardware.addr2;
    }

    /**
     * Takes a View, the form click handlers use. The value goes to the devId and address2 loaded
     * by loadParams.
     */
    public void onSetValue(View view) {
        String value = editSetValue.getText().toString().trim();
        // Clears a message left by an earlier attempt before checking again.
        editSetValue.setError(null);
        if (TextUtils.isEmpty(value)) {
            editSetValue.setError("无效输入");
            return;
        }

        float fValue;
        try {
            // Float.parseFloat also accepts forms such as "1e3" or "NaN"; only text it rejects
            // marks the field invalid. For input "12.5" the request map is {address2: 12.5f}.
            fValue = Float.parseFloat(value);
        } catch (Exception e) {
            editSetValue.setError("无效输入");
            return;
        }

        // A progress bar is used instead of the progress dialog, so the form stays visible; the
        // observer hides the bar on any answer.
        progressBar.setVisibility(View.VISIBLE);

        Map<String, Object> map = new HashMap<>();
        map.put(address2, fValue);
        HttpApiInstance.api.sendCustomCmd(UserSession.getInstance().getUid(), devId, map, null).observe(this, new Observer<ApiResponse<EmptyDataBean>>() {
            @Override
            public void onChanged(@Nullable ApiResponse<EmptyDataBean> response) {
                progressBar.setVisibility(View.INVISIBLE);
                // Order matters: success first, then a missing response, network failure, HTTP
                // failure, and result 2003, before the generic text, which appends the server
                // message.
                if (response != null && response.isSuccessful()) {
                    showMsg("配置成功", true);
                } else if (response == null) {
                    showMsg("服务不可用", false);
                } else if (response.hasNetworkError()) {
                    // A socket timeout whose cause message contains "close" shows the same text as
                    // result 2003. Other network errors, and timeouts without such a cause, show the
                    // generic text.
                    Throwable cause = response.networkError.getCause();
                    if (response.networkError instanceof SocketTimeoutException && cause != null && cause.getMessage() != null && cause.getMessage().contains("close")) {
                        showMsg("超时未响应", false);
                    } else {
                        showMsg("网络异常", false);
                    }
                } else if (!response.isHttpSuccessful()) {
                    // An HTTP-level failure shows the same text as a missing response.
                    showMsg("服务不可用", false);
                } else if (response.result == 2003) {
                    showMsg("超时未响应", false);
                } else {
                    showMsg("服务异常\n" + response.message, false);
                }
            }
        });
    }

    /**
     * The finish flag is true only on success, so after an error the user stays on the form to try
     * again. The dialog cannot be cancelled, so OK must be pressed.
     */
    private void showMsg(String str, final boolean finish) {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(str)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finish) {
                            finish();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }
}
