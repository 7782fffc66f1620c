package com.videogo.devicemgt;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.videogo.openapi.bean.EZDeviceInfo;

/**
 * Stand-in for the camera cloud SDK's sample device settings screen
 * (com.videogo.devicemgt.EZDeviceSettingActivity). It only names the device it was given in the
 * extra "Bundle", a Bundle holding "com.videogo.EXTRA_DEVICE_INFO".
 */
public class EZDeviceSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("Bundle");
        EZDeviceInfo device = bundle == null ? null
                : bundle.getParcelable("com.videogo.EXTRA_DEVICE_INFO");
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(device == null ? "未指定设备"
                : "设备设置：" + device.getDeviceName() + "\n序列号：" + device.getDeviceSerial());
        setContentView(text);
        setTitle("设备设置");
    }
}
