package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galbevo.iot.R;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.EmptyDataBean;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.HardwareGroup;

/**
 * With no extras this screen creates a group. With "is_update" true it edits the cached group
 * "gid": its name and alarm phone.
 */
public class ActivityEditGroup extends AppCompatActivity {
	private EditText mEditGroup;
	private EditText mEditAlarmPhone;

	private boolean isUpdate = false;
	private HardwareGroup mGroup;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_group);
		mEditGroup = findViewById(R.id.editGroup);
		mEditAlarmPhone = findViewById(R.id.edit_alarm_phone);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍候...");
		progressDialog.setCancelable(false);

		isUpdate = getIntent().getBooleanExtra("is_update", false);
		if (isUpdate) {
			mGroup = DataCache.getInstance().getHardwareGroup(getIntent().getIntExtra("gid", -1));
			if (mGroup == null) {
				Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			setTitle("编辑分组");
			mEditGroup.setText(mGroup.name);
			mEditAlarmPhone.setText(mGroup.offlineCall);
		} else {
			setTitle("添加分组");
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
	 * 确定创建或修改
	 */
	public void onConfirmEditGroupClicked(View view) {
		mEditGroup.setError(null);
		String name = mEditGroup.getText().toString().trim();
		String alarmPhone = mEditAlarmPhone.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			mEditGroup.setError(getString(R.string.field_required));
			return;
		}

		if (isUpdate) {
			updateGroup(name, alarmPhone);
		} else {
			addGroup(name, alarmPhone);
		}
	}

	private void showMsg(String msg) {
		Snackbar.make(mEditGroup, msg, Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * 更新分组; the cached group is changed only after the server accepts.
	 */
	private void updateGroup(final String name, final String alarmPhone) {
		progressDialog.show();
		HttpApiInstance.api.updateGroup(mGroup.gid, name, alarmPhone)
				.observe(this, new Observer<ApiResponse<EmptyDataBean>>() {
					@Override
					public void onChanged(@Nullable ApiResponse<EmptyDataBean> response) {
						progressDialog.hide();
						if (response == null) {
							showMsg("服务异常，请稍候重试！");
						} else if (response.hasNetworkError()) {
							showMsg("网络异常，请稍候重试！");
						} else if (response.isSuccessful()) {
							mGroup.name = name;
							mGroup.offlineCall = alarmPhone;
							DataCache.getInstance().applayChanges();
							MainActivity.sRefreshFlag = true;
							finish();
						} else {
							showMsg(TextUtils.isEmpty(response.message) ? "服务异常，请稍候重试！" : response.message);
						}
					}
				});
	}

	/**
	 * 添加分组; the group the server returns goes into the cache.
	 */
	private void addGroup(String name, String alarmPhone) {
		progressDialog.show();
		HttpApiInstance.api.addGroup(UserSession.getInstance().getUid(), name, alarmPhone)
				.observe(this, new Observer<ApiResponse<HardwareGroup>>() {
					@Override
					public void onChanged(@Nullable ApiResponse<HardwareGroup> response) {
						progressDialog.hide();
						if (response == null) {
							showMsg("服务异常，请稍候重试！");
						} else if (response.hasNetworkError()) {
							showMsg("网络异常，请稍候重试！");
						} else if (response.isSuccessful() && response.data != null) {
							DataCache.getInstance().addGroup(response.data);
							DataCache.getInstance().applayChanges();
							MainActivity.sRefreshFlag = true;
							finish();
						} else {
							showMsg(TextUtils.isEmpty(response.message) ? "服务异常，请稍候重试！" : response.message);
						}
					}
				});
	}
}
