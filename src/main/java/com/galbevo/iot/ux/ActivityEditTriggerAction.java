/*
 * Lets the user create or edit one trigger action: which relay in group gid to drive, what action
 * to send it, whether it is enabled and its mode. onCreate reads the ids from the intent and
 * switches to edit mode when an "action" JSON extra is present, filling the form from it. Hardware
 * picking (onSelectHw, doSelectHw, setHw) and the action buttons keep selectedHwId and action
 * current, and onConfirmClicked checks both before building a TriggerAction to add or update. Add,
 * update and delete each show a blocking progress dialog, observe the server response, and close
 * the screen with RESULT_OK on success.
 */
package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.galbevo.iot.R;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.EmptyDataBean;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.TriggerAction;
import com.galbevo.iot.model.TriggerActionViewModel;
import com.galbevo.iot.model.hardware.HardwareType;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ActivityEditTriggerAction extends AppCompatActivity {

    /**
     * True only when the intent carried an existing action to edit; it picks update over add and
     * makes the delete button visible.
     */
    private boolean isUpdate = false;

    private TextView tvHwName;
    private RadioButton rbtnOff, rbtnOn, rbtnStop, rbtnTrigger;
    private Switch mActionEnabled;
    private RadioButton rbtnModeKeep, rbtnModeTrigger;
    private Button btnDelete;

    /**
     * Decoded from the "action" extra and set only in edit mode; update and doDelete take the
     * record id from it.
     */
    private TriggerActionViewModel mTriggerAction;
    private ProgressDialog progressDialog;
    private View mProgress;

    /**
     * -1 means no hardware chosen yet; onConfirmClicked refuses to save while it is negative.
     */
    private int selectedHwId = -1;
    /**
     * Action code sent to the server: in edit mode 0, 1 and 2 check the off, on and stop buttons,
     * and -1 means nothing picked.
     */
    private int action = -1;
    /**
     * Both ids come from the intent and are copied as-is into every saved TriggerAction; onCreate
     * only requires one of them to be non-negative, so the other may be -1.
     */
    private int triggerId = -1;
    private int taskId = -1;

    /**
     * Group whose hardware onSelectHw offers; the screen closes if it is negative.
     */
    private int gid = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_trigger_action);

        btnDelete = findViewById(R.id.btn_delete);
        tvHwName = findViewById(R.id.txt_hw_name);
        rbtnOff = findViewById(R.id.rbtn_off);
        rbtnOn = findViewById(R.id.rbtn_on);
        rbtnStop = findViewById(R.id.rbtn_stop);
        rbtnTrigger = findViewById(R.id.rbtn_trigger);
        rbtnModeKeep = findViewById(R.id.rbtn_mode_keep);
        rbtnModeTrigger = findViewById(R.id.rbtn_mode_trigger);
        mActionEnabled = findViewById(R.id.switch_action);
        mProgress = findViewById(R.id.progressBar);

        triggerId = getIntent().getIntExtra("trigger_id", -1);
        taskId = getIntent().getIntExtra("task_id", -1);
        gid = getIntent().getIntExtra("gid", -1);

        // Example: trigger_id 5 with no task_id and gid 2 passes, while a missing gid (-1) fails
        // whatever the other ids are. The early return skips creating progressDialog, which is why
        // onDestroy checks it for null.
        if ((triggerId < 0 && taskId < 0) || gid < 0){
            showMsg("参数错误");
            finish();
            return;
        }
        String actionStr = getIntent().getStringExtra("action");
        if(actionStr != null){
            mTriggerAction = new Gson().fromJson(actionStr, TriggerActionViewModel.class);
            isUpdate = true;
        }

        if(isUpdate){
            setTitle("编辑触发动作");

            // setHw runs first to set button visibility for the subtype; the stored action then
            // replaces any action it chose, and the switch checks the matching button, leaving all
            // unchecked for other codes.
            setHw(mTriggerAction.hwId, mTriggerAction.hwName, mTriggerAction.subType);
            selectedHwId = mTriggerAction.hwId;
            action = mTriggerAction.action;
            switch (action){
                case 0:
                    rbtnOff.setChecked(true);
                    break;
                case 1:
                    rbtnOn.setChecked(true);
                    break;
                case 2:
                    rbtnStop.setChecked(true);
                    break;
            }
            btnDelete.setVisibility(View.VISIBLE);
            mActionEnabled.setChecked(mTriggerAction.enabled == 1);
            // Any mode other than 1 is shown as keep.
            if(mTriggerAction.mode == 1){
                rbtnModeTrigger.setChecked(true);
            }else{
                rbtnModeKeep.setChecked(true);
            }
        }else{
            setTitle("添加触发动作");
        }

        // Not cancelable, so the form cannot be used while a request is pending; each response
        // callback hides it again.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("请稍候...");
        progressDialog.setCancelable(false);
    }

    /**
     * Records the chosen hardware and reshapes the action buttons for its subtype. For
     * SUB_TYPE_RELAY_DIANDONG only the locked trigger button is shown and action is forced to 1;
     * SUB_TYPE_RELAY_COMBIINED shows off, on and stop; any other subtype shows off and on only.
     */
    private void setHw(int hwId, String hwName, int subType){
        selectedHwId = hwId;
        tvHwName.setText(hwName);

        if(subType == HardwareType.SUB_TYPE_RELAY_DIANDONG){
            rbtnOff.setVisibility(View.GONE);
            rbtnOn.setVisibility(View.GONE);
            rbtnStop.setVisibility(View.GONE);
            rbtnTrigger.setVisibility(View.VISIBLE);
            rbtnTrigger.setChecked(true);
            rbtnTrigger.setEnabled(false);
            action = 1;
        }else if(subType == HardwareType.SUB_TYPE_RELAY_COMBIINED){
            rbtnOff.setVisibility(View.VISIBLE);
            rbtnOn.setVisibility(View.VISIBLE);
            rbtnStop.setVisibility(View.VISIBLE);
            rbtnTrigger.setVisibility(View.GONE);
        }else{
            rbtnOff.setVisibility(View.VISIBLE);
            rbtnOn.setVisibility(View.VISIBLE);
            rbtnStop.setVisibility(View.GONE);
            rbtnTrigger.setVisibility(View.GONE);
            // A stop picked for the previous hardware is not offered here, so it is dropped.
            if(action == 2){
                rbtnStop.setChecked(false);
                action = -1;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early; dismissing here avoids leaking a dialog window tied
        // to the destroyed activity.
        if (progressDialog != null){
            progressDialog.dismiss();
        }
    }

    /**
     * Validates the form, then builds a TriggerAction from the current fields and sends it. The
     * checks run in order, so a missing hardware is reported before a missing action.
     */
    public void onConfirmClicked(View view) {
        if(selectedHwId < 0){
            tvHwName.setError("不能为空");
            return;
        }
        if(action < 0){
            showMsg("请选择要执行的动作");
            return;
        }

        TriggerAction triggerAction = new TriggerAction();
        triggerAction.hwId = selectedHwId;
        triggerAction.action = action;
        triggerAction.triggerId = triggerId;
        triggerAction.taskId = taskId;
        // The switch and mode buttons become 1/0 flags; mode is 1 only when the trigger mode
        // button is checked.
        triggerAction.enabled = mActionEnabled.isChecked()?1:0;
        triggerAction.mode = rbtnModeTrigger.isChecked()?1:0;

        if(isUpdate){
            // Only updates carry the existing record id; a new action leaves it unset here.
            triggerAction.id = mTriggerAction.id;
            update(triggerAction);
        }else{
            add(triggerAction);
        }

    }

    /**
     * Sends the edited action and observes the reply with this activity as lifecycle owner. A null
     * or non-successful response shows a service error, a network error gets its own message, and
     * only success returns RESULT_OK and closes the screen.
     */
    private void update(TriggerAction action){
        progressDialog.show();
        HttpApiInstance.api.updateTriggerAction(action)
                .observe(this, new Observer<ApiResponse<TriggerActionViewModel>>() {
                    @Override
                    public void onChanged(@Nullable ApiResponse<TriggerActionViewModel> response) {
                        progressDialog.hide();
                        if(response != null){
                            if(response.hasNetworkError()){
                                showMsg("网络异常，请稍候重试！");
                            }else{
                                if(response.isSuccessful()){
                                    showMsg("更新成功");
                                    setResult(RESULT_OK);
                                    finish();
                                }else{
                                    showMsg("服务异常，请稍候重试！");
                                }
                            }
                        }else{
                            showMsg("服务异常，请稍候重试！");
                        }
                    }
                });
    }

    /**
     * Same response handling as update, for a newly created action.
     */
    private void add(TriggerAction action){
        progressDialog.show();
        HttpApiInstance.api.addTriggerAction(action)
                .observe(this, new Observer<ApiResponse<TriggerActionViewModel>>() {
                    @Override
                    public void onChanged(@Nullable ApiResponse<TriggerActionViewModel> response) {
                        progressDialog.hide();
                        if(response != null){
                            if(response.hasNetworkError()){
                                showMsg("网络异常，请稍候重试！");
                            }else{
                                if(response.isSuccessful()){
                                    showMsg("添加成功");
                                    setResult(RESULT_OK);
                                    finish();
                                }else{
                                    showMsg("服务异常，请稍候重试！");
                                }
                            }
                        }else{
                            showMsg("服务异常，请稍候重试！");
                        }
                    }
                });
    }

    /**
     * Every message on this screen goes through here as a short Snackbar anchored to the hardware
     * name view.
     */
    private void showMsg(String msg){
        Snackbar.make(tvHwName, msg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Looks up the cached group whose gid matches this screen's; if none matches, doSelectHw
     * receives null and reports no relays. Example: gid 3 with cached groups 1 and 2 gives null.
     */
    public void onSelectHw(View view) {
        List<HardwareGroup> list = DataCache.getInstance().getGroupList();
        if(list == null || list.size() == 0){
            showMsg("无可用继电器");
        }else{
            HardwareGroup selectedGroup = null;
            for(HardwareGroup group: list){
                if(group.gid == gid){
                    selectedGroup = group;
                    break;
                }
            }

            doSelectHw(selectedGroup);
        }
    }

    /**
     * Only hardware of type RELAY is offered. hwList and nameList are filled in step, so the
     * dialog's item index maps straight back to its Hardware.
     */
    private void doSelectHw(HardwareGroup group){
        if(group == null || group.hardwareList == null || group.hardwareList.size() == 0){
            showMsg("无可用继电器");
        }else{
            final List<Hardware> hwList = new ArrayList<>();
            List<String> nameList = new ArrayList<>();
            for(Hardware h: group.hardwareList){
                if(h.type == HardwareType.RELAY){
                    hwList.add(h);
                    nameList.add(h.name);
                }
            }

            if(hwList.size() == 0){
                showMsg("无可用继电器");
            }else{
                String[] itemNames = new String[nameList.size()];
                nameList.toArray(itemNames);

                new AlertDialog.Builder(this)
                        .setItems(itemNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Hardware hw = hwList.get(which);
                                // Picking the hardware already selected does nothing, so the
                                // current action choice is kept; a new pick clears the empty-field
                                // error and reapplies the subtype rules.
                                if(selectedHwId != hw.id){
                                    tvHwName.setError(null);
                                    setHw(hw.id, hw.name, hw.subType);
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Shared click handler for the action buttons: each view's tag must hold the action code as an
     * integer string, or parseInt throws NumberFormatException.
     */
    public void onActionSelect(View view) {
        this.action = Integer.parseInt(view.getTag().toString());
    }

    /**
     * Asks for confirmation first; only the positive button leads to doDelete, and cancel just
     * closes the dialog.
     */
    public void onDeleteClick(View view) {
        new AlertDialog.Builder(this)
                .setTitle("删除触发动作")
                .setMessage("请确认是否要删除此动作")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDelete();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Deletes by the id of the action being edited, with the same null, network and failure
     * handling as update, ending in RESULT_OK on success.
     */
    private void doDelete() {
        progressDialog.show();
        HttpApiInstance.api.deleteTriggerAction(mTriggerAction.id)
                .observe(this, new Observer<ApiResponse<EmptyDataBean>>() {
                    @Override
                    public void onChanged(@Nullable ApiResponse<EmptyDataBean> response) {
                        progressDialog.hide();
                        if(response != null){
                            if(response.hasNetworkError()){
                                showMsg("网络异常");
                            }else{
                                if(response.isSuccessful()){
                                    showMsg("删除成功");
                                    setResult(RESULT_OK);
                                    finish();
                                }else{
                                    showMsg("服务异常");
                                }
                            }
                        } else {
                            showMsg("服务异常");
                        }
                    }
                });
    }

}
