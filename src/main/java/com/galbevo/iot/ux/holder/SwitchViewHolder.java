/*
 * Controllable relay row with on, off and stop buttons that sends switch commands over HTTP and
 * shows a short result text. fillData adapts the buttons to the sub type, so combined relays get
 * stop and trigger-pulse relays keep one button, and it derives an on, off or unknown drawable
 * from value and value2. onClick checks online state and the group's control bit, shows progress,
 * sends a command through sendCmd and starts an 11-second timeout. The response callback hides
 * progress, which keeps the timeout quiet. Both showMsg and the timeout post through the
 * main-looper handler.
 */
package com.galbevo.iot.ux.holder;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galbevo.iot.R;
import com.galbevo.iot.data.AppSettings;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.EmptyDataBean;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.http.bean.SendCmdRequest;
import com.galbevo.iot.model.PermissionDef;
import com.galbevo.iot.model.hardware.HardwareType;

public class SwitchViewHolder extends BaseDataViewHolder implements View.OnClickListener{

    private Button btnOn;
    private Button btnOff;
    private Button btnStop;
    private View progressBar;
    private TextView txtActionResult;
    protected View vStatus;

    /**
     * Both flags are recomputed in each fillData and read by the doSwitch methods, so commands
     * follow the sub type last drawn.
     */
    private boolean isCombined;
    private boolean isTriggerPulse;

    /**
     * Main-looper handler, so the delayed hide and timeout runnables touch views on the UI thread;
     * handleMessage maps arg1 of 1 to a success text and any other value to a failure text.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            progressBar.setVisibility(View.INVISIBLE);
            showMsg(msg.arg1 == 1 ? "操作成功" : "操作失败，请重试！");
        }
    };

    private static final int MSG_SWITCH_OFF = 1;
    private static final int MSG_SWITCH_ON = 2;

    public SwitchViewHolder(View itemView) {
        super(itemView);
        vStatus = itemView.findViewById(R.id.status);
        btnOn = itemView.findViewById(R.id.btnSwitchOn);
        btnOn.setOnClickListener(this);
        btnOff = itemView.findViewById(R.id.btnSwitchOff);
        btnOff.setOnClickListener(this);
        btnStop = itemView.findViewById(R.id.btnSwitchStop);
        btnStop.setOnClickListener(this);
        progressBar = itemView.findViewById(R.id.progressBar);
        txtActionResult = itemView.findViewById(R.id.txtActionResult);
        // This also runs on every fillData, so a change to the focusable setting reaches a row the
        // next time it is filled.
        checkFocusable();
    }

    private void checkFocusable() {
        if (AppSettings.isControlFocusable()) {
            // vStatus's focus state serves as the marker for all four views, so the setters run
            // only when the state actually changes.
            if (!vStatus.isFocusable()) {
                btnOn.setFocusable(true);
                btnOn.setFocusableInTouchMode(true);
                btnOff.setFocusable(true);
                btnOff.setFocusableInTouchMode(true);
                btnStop.setFocusable(true);
                btnStop.setFocusableInTouchMode(true);
                vStatus.setFocusable(true);
                vStatus.setFocusableInTouchMode(true);
            }
        } else if (vStatus.isFocusableInTouchMode()) {
            btnOn.setFocusable(false);
            btnOn.setFocusableInTouchMode(false);
            btnOff.setFocusable(false);
            btnOff.setFocusableInTouchMode(false);
            btnStop.setFocusable(false);
            btnStop.setFocusableInTouchMode(false);
            vStatus.setFocusable(false);
            vStatus.setFocusableInTouchMode(false);
        }
    }

    @Override
    public void fillData() {
        super.fillData();
        checkFocusable();
        // sub type 4: combined relay with a stop button
        isCombined = hwData.subType == HardwareType.SUB_TYPE_RELAY_COMBIINED;
        btnStop.setVisibility(isCombined ? View.VISIBLE : View.GONE);
        // sub type 2: trigger pulse, a single button
        isTriggerPulse = HardwareType.SUB_TYPE_RELAY_DIANDONG == hwData.subType;
        if (isTriggerPulse) {
            // A trigger-pulse relay keeps only btnOn, and its label comes from state0, not state1.
            btnOn.setText(TextUtils.isEmpty(hwData.state0) ? "触发" : hwData.state0);
            btnOff.setVisibility(View.GONE);
        } else {
            // Empty state texts fall back to default off and on labels.
            btnOff.setText(TextUtils.isEmpty(hwData.state0) ? "关" : hwData.state0);
            btnOn.setText(TextUtils.isEmpty(hwData.state1) ? "开" : hwData.state1);
            btnOff.setVisibility(View.VISIBLE);
        }
        Boolean isOn = null;
        // Worked cases for a combined relay: value 1 gives on; value 0 with value2 1 gives off;
        // value 0 with value2 0 gives unknown, drawn as stop. A single relay is on only for value
        // 1. A non-Integer value always leaves isOn null.
        if (hwData.value instanceof Integer) {
            if (isCombined) {
                if ((int)hwData.value == 1) {
                    isOn = true;
                } else if (hwData.value2 instanceof  Integer && (int)hwData.value2 == 1) {
                    isOn = false;
                } else {
                    isOn = null;
                }
            } else {//单路模式
                isOn = (int)hwData.value == 1;
            }
        }

        if (isOn == null) {
            vStatus.setBackground(ContextCompat.getDrawable(vStatus.getContext(), R.drawable.relay_status_stop));
        } else if (isOn) {
            vStatus.setBackground(ContextCompat.getDrawable(vStatus.getContext(), R.drawable.relay_status_on));
        } else {
            vStatus.setBackground(ContextCompat.getDrawable(vStatus.getContext(), R.drawable.relay_status_off));
        }
    }

    /**
     * Each call schedules its own hide after one second, and a new message does not cancel an
     * earlier scheduled hide.
     */
    private void showMsg(String msg) {
        txtActionResult.setText(msg);
        txtActionResult.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                txtActionResult.setVisibility(View.INVISIBLE);
            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        vStatus.requestFocus();

        // devStatus activation is what the base fillData last drew, so this uses the last shown
        // online state.
        if (!devStatus.isActivated()) {
            showMsg("设备不在线");
            return;
        }
        // bit 2: permission to operate devices
        if ((group.auth & PermissionDef.CONTROL) == 0) {
            showMsg("无操作权限");
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        txtActionResult.setVisibility(View.INVISIBLE);
        switch (v.getId()) {
            case R.id.btnSwitchOff:doSwitchOff(v.getContext());break;
            case R.id.btnSwitchOn: doSwitchOn(v.getContext());break;
            case R.id.btnSwitchStop:doSwitchStop(v.getContext());break;
        }
        // After 11 seconds the timeout reports only if progress is still visible, that is, if no
        // response callback has hidden it yet.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    showMsg("操作未响应");
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }, 11000);
    }

    protected void doSwitchStop(Context context) {
        //Switch stop
        SendCmdRequest request = new SendCmdRequest(hwData, 0, 0);
        sendCmd(request);
    }

    protected void doSwitchOn(Context context) {
        //Switch on
        SendCmdRequest request = isCombined ? new SendCmdRequest(hwData, 1, 0)
                : new SendCmdRequest(hwData, 1);
        sendCmd(request);
    }

    protected void doSwitchOff(Context context) {
        //Switch off
        SendCmdRequest request = isCombined ? new SendCmdRequest(hwData, 0, 1)
                : new SendCmdRequest(hwData, 0);
        sendCmd(request);
    }

    private void sendCmd(SendCmdRequest request) {
        // observeForever has no lifecycle owner, so the callback runs even after the row is
        // recycled. A successful result only hides the progress.
        HttpApiInstance.api.sendCmd(request).observeForever(new Observer<ApiResponse<EmptyDataBean>>() {
            @Override
            public void onChanged(ApiResponse<EmptyDataBean> response) {
                progressBar.setVisibility(View.INVISIBLE);
                // A null response and a failed HTTP status both show the same service-unavailable
                // text.
                if (response == null) {
                    showMsg("服务不可用");
                } else if (response.hasNetworkError()) {
                    showMsg("网络异常");
                } else if (!response.isHttpSuccessful()) {
                    showMsg("服务不可用");
                } else if (response.result == 2003) {
                    showMsg("超时未响应");
                } else if (!response.isSuccessful()) {
                    showMsg("操作失败，请重试！");
                }
            }
        });
    }
}
