package com.espressif.iot.esptouch.ux;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for Espressif's Esptouch Wi-Fi provisioning screen
 * (com.espressif.iot.esptouch.ux.EsptouchActivity), which is not on Maven Central. A plain screen:
 * no provisioning is done here.
 */
public class EsptouchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("WiFi配网");

        TextView text = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText("此处不支持 Esptouch 配网");
        setContentView(text);
    }
}
