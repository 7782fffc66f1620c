/*
 * Shows one history control record in an alert dialog and lets the user fetch the user who issued
 * it and open the timed task, trigger or scene that produced it. The constructor inflates and
 * fills the layout once. Later taps start network requests whose results are observed with the
 * activity as owner. Fetched user names and source objects are written back into the shared
 * record, so a later tap, or a later dialog for the same record, reuses them instead of fetching
 * again. A source object is shown by starting a separate activity, with the object passed as
 * extras or as Gson JSON.
 */
package com.galbevo.iot.ux.view;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.SupportActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galbevo.iot.R;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.HistoryControlRecord;
import com.galbevo.iot.model.Scene;
import com.galbevo.iot.model.TimedTask;
import com.galbevo.iot.model.TriggerCondition;
import com.galbevo.iot.ux.ActivityScene;
import com.galbevo.iot.ux.TaskActivity;
import com.galbevo.iot.ux.TriggerActivity;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ControlDetailDialog extends AlertDialog {
    /**
     * Millisecond-precision timestamp format in the device locale, shared by the creation and
     * response times.
     */
    private final SimpleDateFormat mDateTimeFormat = new
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    /**
     * Serves both as the context for intents and toasts and as the owner passed to each observe
     * call.
     */
    private SupportActivity activity;
    /**
     * Shared with the caller and mutated here: setUser and srcDetails cache loaded data on the
     * same object.
     */
    private HistoryControlRecord controlRecord;
    private TextView tvUser;
    private View btnLoadUser;
    private View loadingView;
    /**
     * Only its gid is used, and only when opening a trigger.
     */
    private HardwareGroup group;

    public ControlDetailDialog(SupportActivity activity, HardwareGroup group, HistoryControlRecord controlRecord) {
        super(activity);
        this.activity = activity;
        this.controlRecord = controlRecord;
        this.group = group;
        initView(activity, controlRecord);
    }

    private void initView(Activity activity, final HistoryControlRecord controlRecord) {
        // Inflated against the decor view with attachToRoot false, so layout params resolve while
        // setView takes ownership of the view.
        View layout = LayoutInflater.from(activity).inflate(R.layout.control_details,
                (ViewGroup) activity.getWindow().getDecorView(), false);
        setView(layout);

        tvUser = layout.findViewById(R.id.tv_user);
        btnLoadUser = layout.findViewById(R.id.btn_load_user);
        loadingView = layout.findViewById(R.id.loading_view);

        View closeBtn = layout.findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(v -> dismiss());

        TextView tvTime = layout.findViewById(R.id.tv_ctime);
        tvTime.setText(mDateTimeFormat.format(controlRecord.getCtime()));

        // With no response time, tv_rtime keeps whatever the layout defines.
        if (controlRecord.getRtime() != null) {
            tvTime = layout.findViewById(R.id.tv_rtime);
            tvTime.setText(mDateTimeFormat.format(controlRecord.getRtime()));
        }

        TextView tvAction = layout.findViewById(R.id.tv_action);
        tvAction.setText(controlRecord.getDescription());

        // One TextView variable is reused in turn for the device id, the command and the response
        // fields.
        TextView tvMac = layout.findViewById(R.id.tv_devid);
        tvMac.setText(controlRecord.getMac());

        tvMac = layout.findViewById(R.id.tv_cmd);
        tvMac.setText(controlRecord.getCmd());

        tvMac = layout.findViewById(R.id.tv_response);
        tvMac.setText(controlRecord.getResponse());

        View trUser = layout.findViewById(R.id.tr_user);
        // A uid of zero or below hides the whole user row; a positive uid shows either the cached
        // name or a load button.
        if (controlRecord.getUid() > 0) {
            trUser.setVisibility(View.VISIBLE);
            // A name cached by an earlier loadUser shows at once, with no request.
            if (!TextUtils.isEmpty(controlRecord.getUser())) {
                btnLoadUser.setVisibility(View.GONE);
                tvUser.setText(controlRecord.getUser());
            } else {
                btnLoadUser.setVisibility(View.VISIBLE);
                btnLoadUser.setOnClickListener(v -> {
                    loadUser(controlRecord.getUid());
                });
            }
        } else {
            trUser.setVisibility(View.GONE);
        }

        // source types: 2 = timed task, 3 = trigger, 4 = scene
        String typeName = null;
        // Types other than the three known ones leave typeName null, which hides the source row
        // below.
        if (controlRecord.getType() == HistoryControlRecord.CTL_TYPE_TASK) {
            typeName = "定时任务：";
        } else if (controlRecord.getType() == HistoryControlRecord.CTL_TYPE_TRIGGER) {
            typeName = "触发条件：";
        } else if (controlRecord.getType() == HistoryControlRecord.CTL_TYPE_SCENE) {
            typeName = "场景设置：";
        }

        if (typeName != null) {
            TextView typeTv = layout.findViewById(R.id.tv_type_name);
            typeTv.setText(typeName);
            View srcBtn = layout.findViewById(R.id.btn_source);
            // The handler reads the type and source id from the record when it is tapped, and
            // loadSourceInfo decides whether to fetch.
            srcBtn.setOnClickListener(v -> loadSourceInfo(controlRecord.getType(), controlRecord.getSrcId()));
        } else {
            layout.findViewById(R.id.tr_source).setVisibility(View.GONE);
        }
    }

    /**
     * The loading view is shown until the response arrives; INVISIBLE keeps its space in the
     * layout. Both a null response and an unsuccessful one keep the load button visible so the
     * user can retry, and show a toast.
     */
    private void loadUser(final int uid) {
        loadingView.setVisibility(View.VISIBLE);
        HttpApiInstance.api.getUserInfo(uid).observe(activity, response -> {
            loadingView.setVisibility(View.INVISIBLE);
            if (response != null && response.isSuccessful()) {
                btnLoadUser.setVisibility(View.GONE);
                // The name, if any, is followed by a space and then the phone number; an empty
                // name leaves only the phone number.
                if (response.data != null) {
                    StringBuilder username = new StringBuilder();
                    if (!TextUtils.isEmpty(response.data.name)) {
                        username.append(response.data.name).append(" ");
                    }
                    username.append(response.data.tel);
                    controlRecord.setUser(username.toString());
                } else {
                    // A missing user is cached as a placeholder that includes the uid, so the
                    // record no longer asks to load.
                    controlRecord.setUser("用户不存在(" + controlRecord.getUid() + ")");
                }
                tvUser.setText(controlRecord.getUser());
                return;
            }
            Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * On success srcDetails is assigned even when data is null; null fails the instanceof check in
     * loadSourceInfo, so the next tap fetches again. loadTriggerInfo and loadSceneInfo follow the
     * same pattern.
     */
    private void loadTaskInfo(int taskId) {
        loadingView.setVisibility(View.VISIBLE);
        HttpApiInstance.api.getTask(taskId).observe(activity, response -> {
            loadingView.setVisibility(View.INVISIBLE);
            if (response != null && response.isSuccessful()) {
                controlRecord.srcDetails = response.data;
                if (response.data == null) {
                    Toast.makeText(activity, "未查询到相关数据", Toast.LENGTH_SHORT).show();
                } else {
                    showTaskInfo(response.data);
                }
                return;
            }
            Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
        });
    }

    private void loadTriggerInfo(int triggerId) {
        loadingView.setVisibility(View.VISIBLE);
        HttpApiInstance.api.getTrigger(triggerId).observe(activity, response -> {
            loadingView.setVisibility(View.INVISIBLE);
            if (response != null && response.isSuccessful()) {
                controlRecord.srcDetails = response.data;
                if (response.data == null) {
                    Toast.makeText(activity, "未查询到相关数据", Toast.LENGTH_SHORT).show();
                } else {
                    showTriggerInfo(response.data);
                }
                return;
            }
            Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
        });
    }

    private void loadSceneInfo(int sceneId) {
        loadingView.setVisibility(View.VISIBLE);
        HttpApiInstance.api.getScene(sceneId).observe(activity, response -> {
            loadingView.setVisibility(View.INVISIBLE);
            if (response != null && response.isSuccessful()) {
                controlRecord.srcDetails = response.data;
                if (response.data == null) {
                    Toast.makeText(activity, "未查询到相关数据", Toast.LENGTH_SHORT).show();
                } else {
                    showScene(response.data);
                }
                return;
            }
            Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Passes the task fields as separate extras, taking gid from the task itself rather than from
     * the group.
     */
    private void showTaskInfo(TimedTask task) {
        Intent intent = new Intent(activity, TaskActivity.class);
        intent.putExtra("gid", task.gid);
        intent.putExtra("id", task.id);
        intent.putExtra("cron", task.cron);
        intent.putExtra("enabled", task.enabled);
        intent.putExtra("title", task.title);
        activity.startActivity(intent);
    }

    /**
     * The trigger is sent as Gson JSON, and the group's gid is added alongside it.
     */
    private void showTriggerInfo(TriggerCondition condition) {
        Intent intent = new Intent(activity, TriggerActivity.class);
        intent.putExtra("trigger", new Gson().toJson(condition));
        intent.putExtra("gid", group.gid);
        activity.startActivity(intent);
    }

    private void showScene(Scene scene) {
        Intent intent = new Intent(activity, ActivityScene.class);
        intent.putExtra("scene", new Gson().toJson(scene));
        activity.startActivity(intent);
    }

    /**
     * A cached source object of the matching class opens at once; any other value, including null
     * or an object of the wrong class, triggers a fetch by srcId. Unknown types do nothing, and
     * initView only wires the button for the three known types.
     */
    private void loadSourceInfo(int type, int srcId) {
        if (type == HistoryControlRecord.CTL_TYPE_TASK) {
            if (controlRecord.srcDetails instanceof TimedTask) {
                showTaskInfo((TimedTask) controlRecord.srcDetails);
            } else {
                loadTaskInfo(srcId);
            }
        } else if (type == HistoryControlRecord.CTL_TYPE_TRIGGER) {
            if (controlRecord.srcDetails instanceof TriggerCondition) {
                showTriggerInfo((TriggerCondition) controlRecord.srcDetails);
            } else {
                loadTriggerInfo(srcId);
            }
        } else if (type == HistoryControlRecord.CTL_TYPE_SCENE) {
            if (controlRecord.srcDetails instanceof Scene) {
                showScene((Scene) controlRecord.srcDetails);
            } else {
                loadSceneInfo(srcId);
            }
        }
    }
}
