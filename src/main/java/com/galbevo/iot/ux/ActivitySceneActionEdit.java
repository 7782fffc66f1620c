/*
 * Builds a new action for a scene. The user picks a relay from the cached hardware group and an
 * action, then onConfirmClicked posts the action to the server. The scene id and group id come
 * from the "sid" and "gid" extras. Picking hardware runs from onSelectHw through doSelectHw's list
 * dialog to setHw, which shows only the actions the hardware's subtype allows and may set or reset
 * the action field. A successful add sets RESULT_OK and closes the screen.
 */
package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galbevo.iot.R;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.SceneAction;
import com.galbevo.iot.model.hardware.HardwareType;

import java.util.ArrayList;
import java.util.List;

public class ActivitySceneActionEdit extends AppCompatActivity {
	private Button btnDelete;
	private TextView tvHwName;
	private RadioButton rbtnOff;
	private RadioButton rbtnOn;
	private RadioButton rbtnStop;
	private View mProgress;

	private boolean isUpdate = false;
	private SceneAction mAction;
	/**
	 * A value of -1 here and in action means nothing chosen yet; onConfirmClicked rejects any
	 * negative value.
	 */
	private int selectedHwId = -1;
	private int action = -1;
	private int sceneId = -1;
	private int gid = -1;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_scene_action);
		btnDelete = findViewById(R.id.btn_delete);
		tvHwName = findViewById(R.id.txt_hw_name);
		rbtnOff = findViewById(R.id.rbtn_off);
		rbtnOn = findViewById(R.id.rbtn_on);
		rbtnStop = findViewById(R.id.rbtn_stop);
		mProgress = findViewById(R.id.progressBar);

		sceneId = getIntent().getIntExtra("sid", -1);
		gid = getIntent().getIntExtra("gid", -1);
		// Both extras default to -1, so a missing one fails this check. The return leaves
		// progressDialog unset.
		if (sceneId < 0 || gid < 0) {
			showMsg("参数错误");
			finish();
			return;
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍候...");
		progressDialog.setCancelable(false);
	}

	private void setHw(int id, String name, int subType) {
		selectedHwId = id;
		tvHwName.setText(name);
		// 子类型决定可选的动作
		if (subType == HardwareType.SUB_TYPE_RELAY_DIANDONG) {
			// No choice is offered for this subtype and action is fixed to 1, so confirming needs
			// only the hardware.
			rbtnOff.setVisibility(View.GONE);
			rbtnOn.setVisibility(View.GONE);
			rbtnStop.setVisibility(View.GONE);
			action = 1;
		} else if (subType == HardwareType.SUB_TYPE_RELAY_COMBIINED) {
			// All three actions are offered, and any earlier choice is kept.
			rbtnOff.setVisibility(View.VISIBLE);
			rbtnOn.setVisibility(View.VISIBLE);
			rbtnStop.setVisibility(View.VISIBLE);
		} else {
			rbtnOff.setVisibility(View.VISIBLE);
			rbtnOn.setVisibility(View.VISIBLE);
			rbtnStop.setVisibility(View.GONE);
			// A stop picked for the previous hardware is not offered here, so it is dropped.
			if (action == 2) {
				rbtnStop.setChecked(false);
				action = -1;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 确定添加动作
	 */
	public void onConfirmClicked(View view) {
		// Missing hardware is reported on the name field before the action is checked.
		if (selectedHwId < 0) {
			tvHwName.setError("不能为空");
			return;
		}
		if (action < 0) {
			showMsg("请选择要执行的动作");
			return;
		}

		// Only hardware, action and scene are set; the other fields keep their defaults when sent.
		SceneAction sAction = new SceneAction();
		sAction.hwId = selectedHwId;
		sAction.action = action;
		sAction.sid = sceneId;
		add(sAction);
	}

	private void add(SceneAction action) {
		progressDialog.show();
		HttpApiInstance.api.addSceneAction(action)
				.observe(this, sceneActionResponse -> {
					progressDialog.hide();
					if (sceneActionResponse != null) {
						if (sceneActionResponse.hasNetworkError()) {
							showMsg("网络异常，请稍候重试！");
						} else {
							if (sceneActionResponse.isSuccessful()) {
								showMsg("添加成功");
								// The result code is set before finish so that a caller waiting
								// for a result sees success.
								setResult(RESULT_OK);
								finish();
							} else {
								showMsg("服务异常，请稍候重试！");
							}
						}
					} else {
						showMsg("服务异常，请稍候重试！");
					}
				});
	}

	private void showMsg(String msg) {
		// Snackbars anchor to tvHwName, which onCreate looks up before its failure path calls this
		// method.
		Snackbar.make(tvHwName, msg, Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * 选择设备
	 */
	public void onSelectHw(View view) {
		List<HardwareGroup> list = DataCache.getInstance().getGroupList();
		if (list == null || list.size() == 0) {
			showMsg("无可用继电器");
			return;
		}

		HardwareGroup group = null;
		// Only the group whose gid equals the "gid" extra is used. If none matches, group stays
		// null and doSelectHw reports that no relays are available.
		for (HardwareGroup g : list) {
			if (g.gid == this.gid) {
				group = g;
				break;
			}
		}
		doSelectHw(group);
	}


	private void doSelectHw(HardwareGroup group) {
		if (group == null || group.hardwareList == null || group.hardwareList.size() == 0) {
			showMsg("无可用继电器");
			return;
		}
		// names and hwList are filled in the same order, so dialog index i maps to hwList.get(i).
		List<String> names = new ArrayList<>();
		final List<Hardware> hwList = new ArrayList<>();
		for (Hardware hw : group.hardwareList) {
			// 只列出继电器
			if (hw.type == HardwareType.RELAY) {
				hwList.add(hw);
				names.add(hw.name);
			}
		}
		if (hwList.size() == 0) {
			showMsg("无可用继电器");
			return;
		}

		String[] sNames = new String[names.size()];
		names.toArray(sNames);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(sNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Hardware selected = hwList.get(i);
				// Picking the current hardware again does nothing, so an action already chosen for
				// it is kept.
				if (selectedHwId != selected.id) {
					tvHwName.setError(null);
					setHw(selected.id, selected.name, selected.subType);
				}
			}
		});
		builder.show();
	}


	/**
	 * 选择动作
	 */
	public void onActionSelect(View view) {
		// The clicked view's tag is parsed as the action number, so every view wired to this
		// method needs a tag that is an integer string.
		this.action = Integer.parseInt(view.getTag().toString());
	}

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

	private void doDelete() {
	}
}
