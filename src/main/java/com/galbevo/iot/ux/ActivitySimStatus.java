/*
 * Shows the state of one SIM card, named by the "iccid" extra, and can save a QR code for
 * recharging it. loadSimInfo runs at start and on the refresh button, fetches SimCardInfo through
 * HttpApiInstance, and fills the expire time, state and usage fields. When a charge URL is present
 * it also builds qrImage with generateQrCode. The charge button writes qrImage as a JPEG to
 * external storage and asks the media scanner to index it. Errors appear as short Snackbar
 * messages and never close the screen.
 */
package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galbevo.iot.R;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.SimCardInfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

public class ActivitySimStatus extends AppCompatActivity {

    private String iccid;
    private ProgressDialog progressDialog;
    /**
     * Replaced by each load that returns data. If that data has no msisdn, the shown fields and
     * qrImage still come from the previous load.
     */
    private SimCardInfo simCardInfo;
    /**
     * Null until a load returns a non-empty charge URL, and also when encoding fails; while it is
     * null the charge button does nothing.
     */
    private Bitmap qrImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_status);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("请稍候...");
        progressDialog.setCancelable(false);

        iccid = getIntent().getStringExtra("iccid");
        // Returning after finish() skips wiring the views and sending the request, since there is
        // no card to ask about.
        if (TextUtils.isEmpty(iccid)) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        findViewById(R.id.ll_iccid).setVisibility(View.VISIBLE);
        loadSimInfo();

        ((TextView) findViewById(R.id.txt_iccid)).setText(iccid);

        findViewById(R.id.btn_refresh_sim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSimInfo();
            }
        });

        findViewById(R.id.btn_sim_charge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qrImage != null) {
                    // The file goes to the DCIM folder of external storage and is named from the
                    // iccid, so iccid "ABC" gives .../DCIM/SIM_ABC.jpeg. Saving again overwrites
                    // it.
                    String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/";
                    String fileName = "SIM_" + iccid + ".jpeg";
                    File file = new File(filePath, fileName);
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        if (qrImage.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                            out.flush();
                            out.close();
                        }
                        showMsg("已保存至 " + file.getAbsolutePath());

                        // The scan broadcast lets gallery apps pick up the new file without
                        // waiting for a full media scan.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                        sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMsg("保存失败");
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void loadSimInfo() {
        progressDialog.show();
        HttpApiInstance.api.getSimCardInfo(iccid).observe(this, new Observer<ApiResponse<SimCardInfo>>() {
            @Override
            public void onChanged(@Nullable ApiResponse<SimCardInfo> response) {
                // hide() keeps the dialog for the next refresh; onDestroy dismisses it.
                progressDialog.hide();
                if (response == null) {
                    showMsg("服务不可用");
                } else if (response.hasNetworkError()) {
                    showMsg("网络异常");
                } else if (!response.isHttpSuccessful()) {
                    showMsg("服务不可用");
                } else if (response.result == 2003) {
                    showMsg("超时未响应");
                } else if (response.data != null) {
                    simCardInfo = response.data;
                    // An empty msisdn means no card was found, and the method returns before
                    // touching the views.
                    if (TextUtils.isEmpty(simCardInfo.msisdn)) {
                        showMsg("未找到 SIM 卡信息");
                        return;
                    }
                    ((TextView) findViewById(R.id.txt_sim_expire_time)).setText(simCardInfo.expireTime);
                    ((TextView) findViewById(R.id.txt_sim_state)).setText(simCardInfo.stateMsg);
                    ((TextView) findViewById(R.id.txt_sim_usage)).setText(String.format("%s / %s", simCardInfo.usage, simCardInfo.totalPackage));
                    qrImage = TextUtils.isEmpty(simCardInfo.chargeUrl) ? null : generateQrCode(simCardInfo.chargeUrl);
                } else {
                    showMsg("服务不可用");
                }
            }
        });
    }

    /**
     * Builds a fixed 300x300 black-and-white bitmap. The UTF-8 hint lets non-ASCII characters in
     * the URL be encoded, and the method returns null when encoding throws WriterException.
     */
    private Bitmap generateQrCode(String code) {
        int width = 300;
        int height = 300;

        Hashtable<EncodeHintType, String> hinttable = new Hashtable<>();
        hinttable.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix bm = null;
        try {
            QRCodeWriter code_writer = new QRCodeWriter();
            bm = code_writer.encode(code, BarcodeFormat.QR_CODE, width, height, hinttable);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        if (bm == null)
            return null;

        int pixels[] = new int[width * height];
        int BLACK = 0xff000000;
        int WHITE = 0xffffffff;

        // Pixels are stored row by row, so (x=2, y=1) lands at index 1*300+2 = 302; setPixels
        // reads them back with the same stride of width.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bm.get(x, y)) {
                    pixels[y * width + x] = BLACK;
                } else {
                    pixels[y * width + x] = WHITE;
                }
            }
        }
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return bmp;
    }

    /**
     * A Snackbar on the decor view is short and non-blocking, so messages here never stop or close
     * the activity.
     */
    private void showMsg(String msg) {
        Snackbar.make(getWindow().getDecorView(), msg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * No menu is inflated; both menu methods defer to the default behaviour.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
