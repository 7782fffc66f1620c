/*
 * Shows a form for creating or editing a trigger rule on one hardware item of a device group: a
 * name, a comparison with a threshold value, alert, action and phone-call switches, and an
 * optional daily time window. onCreate reads the group id and, if present, a JSON trigger from the
 * launching intent to fill the form. The hardware, condition and time pickers store their choices
 * in shared fields. onConfirmClicked checks the form and builds a new TriggerCondition, which
 * update or add sends through the HTTP API; on success they open TriggerActivity with the returned
 * trigger and close this screen.
 */
package com.galbevo.iot.ux;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.galbevo.iot.R;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.TriggerCondition;
import com.galbevo.iot.model.hardware.HardwareType;
import com.galbevo.iot.utils.MiscUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ActivityEditTrigger extends AppCompatActivity {

    private TextView tvName;
    private TextView tvHwName;
    private TextView tvCondition;
    private TextView tvConditionValue;
    private TextView tvAlert;
    private Switch mActionEnabled;
    private Switch mAlertEnabled;
    private Switch mPhoneCallEnabled;
    private ProgressDialog progressDialog;
    private View mProgress;
    /**
     * Set only when the intent carries a "trigger" extra; it picks update over add and means
     * mTriggerCondition is non-null.
     */
    private boolean isUpdate = false;
    private TriggerCondition mTriggerCondition;
    /**
     * Both ids stay -1 until a trigger is loaded or hardware is picked, and onConfirmClicked
     * treats a negative hardware id as nothing chosen.
     */
    private int selectedDevId = -1;
    private int selectedHwId = -1;
    /**
     * Group id from the intent; it limits the hardware list in onSelectHw and is passed on to
     * TriggerActivity.
     */
    private int gid = -1;

    /**
     * Minutes since midnight picked in this session, or -1 if none; 9:30 is stored as 570.
     */
    private int mSelectedTimeStart = -1;
    private int mSelectedTimeEnd = -1;
    /**
     * Set by the clear button so onConfirmClicked sends a null time window instead of keeping the
     * saved one.
     */
    private boolean isClearTimeLimit = false;
    /**
     * Parsed from the saved trigger's limitTime and used only at index 0; it stays null when
     * adding a new trigger.
     */
    private List<Pair<Integer, Integer>> mTimeLimitPairs;
    private Button mBtnSetLimitTimeEnd;
    private Button mBtnSetLimitTimeStart;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_trigger);
        tvName = findViewById(R.id.edit_name);
        tvHwName = findViewById(R.id.txt_hw_name);
        tvCondition = findViewById(R.id.txt_condition);
        tvConditionValue = findViewById(R.id.edit_value);
        tvAlert = findViewById(R.id.edit_alert);
        mAlertEnabled = findViewById(R.id.switch_alert);
        mActionEnabled = findViewById(R.id.switch_action);
        mPhoneCallEnabled = findViewById(R.id.switch_phone_call);
        mProgress = findViewById(R.id.progressBar);
        mBtnSetLimitTimeEnd = findViewById(R.id.btn_select_limit_time_end);
        mBtnSetLimitTimeStart = findViewById(R.id.btn_select_limit_time_start);
        // A missing extra gives -1, so the activity closes before any listener is set.
        gid = getIntent().getIntExtra("gid", -1);
        if (gid < 0) {
            Toast.makeText(getApplication(), "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String triggerStr = getIntent().getStringExtra("trigger");
        if (triggerStr != null) {
            Gson gson = new Gson();
            mTriggerCondition = gson.fromJson(triggerStr, TriggerCondition.class);
            isUpdate = true;
        }
        // The listener is set before the switches are filled below, so setChecked in edit mode
        // already shows or hides the phone-call switch.
        mAlertEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mPhoneCallEnabled.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
        });

        if (isUpdate) {
            setTitle("编辑触发条件");
            selectedDevId = mTriggerCondition.devId;
            selectedHwId = mTriggerCondition.hwId;
            tvName.setText(mTriggerCondition.title);
            tvHwName.setText(mTriggerCondition.hwName);
            tvConditionValue.setText(String.valueOf(mTriggerCondition.value));
            tvCondition.setText(mTriggerCondition.condition);
            tvAlert.setText(mTriggerCondition.alert);
            mAlertEnabled.setChecked(mTriggerCondition.alertEnabled == 1);
            mActionEnabled.setChecked(mTriggerCondition.actionEnabled == 1);
            mPhoneCallEnabled.setChecked(mTriggerCondition.callEnabled == 1);
            mTimeLimitPairs = MiscUtils.parseDurationList(mTriggerCondition.limitTime);
            if (mTimeLimitPairs.size() > 0) {
                int start = mTimeLimitPairs.get(0).first;
                int end = mTimeLimitPairs.get(0).second;
                // Saved values are minutes of the day, so 570 shows as "09:30".
                mBtnSetLimitTimeStart.setText(String.format("%02d:%02d", start / 60, start % 60));
                mBtnSetLimitTimeEnd.setText(String.format("%02d:%02d", end / 60, end % 60));
            }
        } else {
            setTitle("添加触发条件");
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("请稍候...");
        progressDialog.setCancelable(false);
        mBtnSetLimitTimeStart.setOnClickListener(v -> {
            // The picker starts at this session's start time, else the saved start, else the
            // current clock time, and uses the 24-hour format.
            int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int m = Calendar.getInstance().get(Calendar.MINUTE);
            if (mSelectedTimeStart != -1) {
                h = mSelectedTimeStart / 60;
                m = mSelectedTimeStart % 60;
            } else if (mTimeLimitPairs != null && mTimeLimitPairs.size() > 0) {
                h = mTimeLimitPairs.get(0).first / 60;
                m = mTimeLimitPairs.get(0).first % 60;
            }
            TimePickerDialog timePickerDialog = new TimePickerDialog(
                    this,
                    (view, hourOfDay, minute) -> {
                        mSelectedTimeStart = hourOfDay * 60 + minute;
                        mBtnSetLimitTimeStart.setText(String.format("%02d:%02d", hourOfDay, minute));
                        // Picking only the start fills the end from the saved pair, so the
                        // condition in onConfirmClicked sees both values and the window is
                        // rewritten with the old end time.
                        if (mSelectedTimeEnd == -1 && mTimeLimitPairs != null && mTimeLimitPairs.size() > 0) {
                            mSelectedTimeEnd = mTimeLimitPairs.get(0).second;
                        }
                    }, h, m, true);
            timePickerDialog.show();
        });
        // Works like the start picker but on the second value of each pair; picking 17:00 stores
        // 1020.
        mBtnSetLimitTimeEnd.setOnClickListener(v -> {
            int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int m = Calendar.getInstance().get(Calendar.MINUTE);
            if (mSelectedTimeEnd != -1) {
                h = mSelectedTimeEnd / 60;
                m = mSelectedTimeEnd % 60;
            } else if (mTimeLimitPairs != null && mTimeLimitPairs.size() > 0) {
                h = mTimeLimitPairs.get(0).second / 60;
                m = mTimeLimitPairs.get(0).second % 60;
            }
            TimePickerDialog timePickerDialog = new TimePickerDialog(
                    this,
                    (view, hourOfDay, minute) -> {
                        mSelectedTimeEnd = hourOfDay * 60 + minute;
                        mBtnSetLimitTimeEnd.setText(String.format("%02d:%02d", hourOfDay, minute));
                        // Same fill-in as the start picker, so changing only the end keeps the
                        // saved start.
                        if (mSelectedTimeStart == -1 && mTimeLimitPairs != null && mTimeLimitPairs.size() > 0) {
                            mSelectedTimeStart = mTimeLimitPairs.get(0).first;
                        }

                    }, h, m, true);
            timePickerDialog.show();
        });

        // Resets both picks and the button labels. Picking times again afterwards still wins,
        // because onConfirmClicked checks for two picked times before it checks this flag.
        findViewById(R.id.btn_clear_time_limit).setOnClickListener(v -> {
            isClearTimeLimit = true;
            mSelectedTimeStart = -1;
            mSelectedTimeEnd = -1;
            mBtnSetLimitTimeStart.setText("开始时间");
            mBtnSetLimitTimeEnd.setText("结束时间");

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Uses the focused view's window token to close the soft keyboard; with no focused view it
     * does nothing.
     */
    public static void hideInputMethod(Context context, Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Checks the name, the hardware choice and the value in that order; only the first empty one
     * gets an error, then the method returns. The condition text is copied without a check.
     */
    public void onConfirmClicked(View v) {
        hideInputMethod(this, this);
        String name = tvName.getText().toString().trim();
        String condition = tvCondition.getText().toString().trim();
        String value = tvConditionValue.getText().toString().trim();
        String alert = tvAlert.getText().toString().trim();
        if (name.length() == 0) {
            tvName.setError("不能为空");
            return;
        }
        if (selectedHwId < 0) {
            tvHwName.setError("不能为空");
            return;
        }
        if (value.length() == 0) {
            tvConditionValue.setError("不能为空");
            return;
        }

        TriggerCondition t = new TriggerCondition();
        t.alert = alert;
        t.condition = condition;
        t.devId = selectedDevId;
        t.hwId = selectedHwId;
        t.title = name;
        // For example "12.5" becomes 12.5f; text that does not parse marks the value field and
        // stops the save.
        try {
            t.value = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            tvConditionValue.setError("无效输入");
            return;
        }
        t.actionEnabled = mActionEnabled.isChecked() ? 1 : 0;
        t.alertEnabled = mAlertEnabled.isChecked() ? 1 : 0;
        t.callEnabled = mPhoneCallEnabled.isChecked() ? 1 : 0;
        // A window is written only when both ends are known; a start of 480 and an end of 1020
        // give "480-1020". Equal ends are refused because the window would be empty.
        if (mSelectedTimeEnd != -1 && mSelectedTimeStart != -1) {
            if (mSelectedTimeStart == mSelectedTimeEnd) {
                showMsg("开始时间与结束时间不能相同！");
                return;
            }
            t.limitTime = String.format(Locale.getDefault(), "%d-%d", mSelectedTimeStart, mSelectedTimeEnd);
        } else {
            // With fewer than two ends known, the window is cleared, kept from the loaded trigger,
            // or left as the new object holds it when adding.
            if (isClearTimeLimit) {
                t.limitTime = null; //清空
            } else if (mTriggerCondition != null) {
                t.limitTime = mTriggerCondition.limitTime; //保持原样
            }
        }

        // The new object carries only the form's values, so in edit mode the loaded id is copied
        // over to mark which server record to replace.
        if (isUpdate) {
            t.id = mTriggerCondition.id;
            update(t);

        } else {
            add(t);
        }
    }

    /**
     * Shows the blocking dialog, then watches the API result, which is tied to this activity's
     * lifecycle.
     */
    private void update(TriggerCondition t) {
        progressDialog.show();
        HttpApiInstance.api.updateTrigger(t).observe(this, new Observer<ApiResponse<TriggerCondition>>() {
            @Override
            public void onChanged(ApiResponse<TriggerCondition> response) {
                progressDialog.hide();
                // A null response and a failed one give the same service message; a network error
                // is checked first and gets its own message.
                if (response != null) {
                    if (response.hasNetworkError()) {
                        showMsg("网络异常，请稍候重试！");
                    } else {
                        if (response.isSuccessful()) {
                            // The server's returned trigger is passed on as JSON with the group
                            // id, and finish() keeps the back button from returning to this form.
                            Intent i = new Intent(ActivityEditTrigger.this, TriggerActivity.class);
                            Gson gson = new Gson();
                            String json = gson.toJson(response.data);
                            i.putExtra("trigger", json);
                            i.putExtra("gid", gid);
                            startActivity(i);
                            finish();
                        } else {
                            showMsg("服务异常，请稍候重试！");
                        }
                    }
                } else {
                    showMsg("服务异常，请稍候重试！");
                }
            }
        });
    }

    /**
     * Works like update but calls addTrigger, so the server assigns the id and returns it in
     * response.data.
     */
    private void add(TriggerCondition t) {
        progressDialog.show();
        progressDialog.show();
        HttpApiInstance.api.addTrigger(t).observe(this, new Observer<ApiResponse<TriggerCondition>>() {
            @Override
            public void onChanged(ApiResponse<TriggerCondition> response) {
                progressDialog.hide();
                if (response != null) {
                    if (response.hasNetworkError()) {
                        showMsg("网络异常，请稍候重试！");
                    } else {
                        if (response.isSuccessful()) {
                            Intent i = new Intent(ActivityEditTrigger.this, TriggerActivity.class);
                            i.putExtra("gid", gid);
                            Gson gson = new Gson();
                            String json = gson.toJson(response.data);
                            i.putExtra("trigger", json);
                            startActivity(i);
                            finish();
                        } else {
                            showMsg("服务异常，请稍候重试！");
                        }
                    }
                } else {
                    showMsg("服务异常，请稍候重试！");
                }

            }
        });
    }


    /**
     * tvAlert only anchors the Snackbar on this screen; the keyboard is hidden first so the
     * message stays visible.
     */
    private void showMsg(String msg) {
        hideInputMethod(this, this);
        Snackbar.make(tvAlert, msg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Finds the group whose gid matches this screen's group in the cached group list. If none
     * matches, g stays null and doSelectHw shows the no-data message.
     */
    public void onSelectHw(View view) {
        hideInputMethod(this, this);
        List<HardwareGroup> mList = DataCache.getInstance().getGroupList();
        if (mList == null || mList.size() == 0) {
            showMsg("无可用数据");
            return;
        }
        HardwareGroup g = null;

        for (HardwareGroup group : mList) {
            if (group.gid == gid) {
                g = group;
                break;
            }
        }
        doSelectHw(g);

    }

    private void doSelectHw(HardwareGroup g) {
        if (g == null || g.hardwareList == null || g.hardwareList.size() == 0) {
            showMsg("无可用数据");
            return;
        }
        final List<Hardware> hwList = new ArrayList<>();
        final List<String> hwNames = new ArrayList<>();
        for (Hardware hw : g.hardwareList) {
            // Only DIGITAL_VALUE and RELAY_STATE hardware can be picked. hwList and hwNames are
            // filled in step, so the dialog's index maps straight back to the hardware.
            if (hw.type != HardwareType.DIGITAL_VALUE && hw.type != HardwareType.RELAY_STATE) {
                continue;
            }
            hwList.add(hw);
            hwNames.add(hw.name);
        }
        if (hwList.size() == 0) {
            showMsg("无可用数据");
            return;
        }
        String[] items = new String[hwNames.size()];
        hwNames.toArray(items);
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Hardware hardware = hwList.get(which);
                // Picking the same hardware again changes nothing, so the condition and value
                // fields keep their state.
                if (selectedHwId != hardware.id) {
                    tvHwName.setError(null);
                    tvHwName.setText(hardware.name);
                    ActivityEditTrigger.this.selectedHwId = hardware.id;
                    ActivityEditTrigger.this.selectedDevId = hardware.devId;
                    // A relay forces the condition "=" (CONDITIONS[1]) with value 1 and locks the
                    // value field; any other type unlocks it.
                    if (hardware.type == HardwareType.RELAY_STATE) {
                        tvCondition.setText(CONDITIONS[1]);
                        tvConditionValue.setText("1");
                        tvConditionValue.setEnabled(false);
                    } else {
                        tvConditionValue.setEnabled(true);
                    }
                }
            }
        }).show();
    }

    /**
     * The two arrays are index-aligned: the dialog shows CONDITIONS_TITLE and choice 2 stores "<".
     */
    final String[] CONDITIONS = new String[]{">", "=", "<"};
    final String[] CONDITIONS_TITLE = new String[]{"大于：>", "等于：=", "小于：<"};

    /**
     * Writes the chosen symbol into tvCondition and clears any error shown there.
     */
    public void onSelectCondition(View view) {
        hideInputMethod(this, this);
        new AlertDialog.Builder(this).setItems(CONDITIONS_TITLE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tvCondition.setError(null);
                tvCondition.setText(CONDITIONS[which]);
            }
        }).show();
    }
}
