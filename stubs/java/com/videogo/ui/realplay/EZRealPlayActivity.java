package com.videogo.ui.realplay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

/**
 * Stand-in for the camera cloud SDK's sample live-view screen
 * (com.videogo.ui.realplay.EZRealPlayActivity). With no stream here it only names the camera it
 * was given in the extras "com.videogo.EXTRA_CAMERA_INFO" and "com.videogo.EXTRA_DEVICE_INFO".
 */
public class EZRealPlayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EZCameraInfo camera = getIntent().getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
        EZDeviceInfo device = getIntent().getParcelableExtra("com.videogo.EXTRA_DEVICE_INFO");
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        if (camera == null) {
            text.setText("未指定摄像机");
        } else {
            text.setText("实时预览：" + camera.getCameraName()
                    + "\n序列号：" + camera.getDeviceSerial()
                    + "\n通道：" + camera.getCameraNo()
                    + (device != null ? "\n设备：" + device.getDeviceName() : ""));
        }
        setContentView(text);
        setTitle(camera != null ? camera.getCameraName() : "实时预览");
    }
}
