package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for zxing's barcode scanner screen (com.google.zxing.client.android.CaptureActivity),
 * which is not on Maven Central. There is no camera here: the text of a code is typed in and
 * returned with RESULT_OK in the String extra "data".
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("扫描二维码");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView tip = new TextView(this);
        tip.setText("无摄像头，请输入二维码内容");
        root.addView(tip);

        final EditText input = new EditText(this);
        input.setId(android.R.id.edit);
        input.setHint("二维码内容");
        root.addView(input);

        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("data", input.getText().toString());
            setResult(RESULT_OK, data);
            finish();
        });
        root.addView(ok);

        setContentView(root);
    }
}
