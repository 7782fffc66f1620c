/*
 * Adds a scene or renames one, depending on whether the "scene" extra is non-empty. Rename mode
 * parses the extra with Gson and shows the old name; add mode assigns the "gid" extra as the new
 * scene's group. onConfirmEditGroupClicked trims and checks the typed name, then either
 * updateSceneName or addScene sends it with progressDialog showing. The activity finishes on
 * success, while failures show a snackbar and leave the form open for another try.
 */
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
import android.widget.TextView;
import android.widget.Toast;

import com.galbevo.iot.R;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.Scene;
import com.google.gson.Gson;

public class ActivitySceneEdit extends AppCompatActivity {
	private EditText mEditGroup;
	private View mProgress;

	private boolean isUpdate = false;
	private Scene mScene;
	private int gid;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_scene);
		mEditGroup = findViewById(R.id.editGroup);
		mProgress = findViewById(R.id.progressBar);

		String sceneStr = getIntent().getStringExtra("scene");
		// The mode is fixed here for the life of the activity.
		isUpdate = !TextUtils.isEmpty(sceneStr);
		// The group id is read only by addScene and is -1 when absent. ActivityScene's edit intent
		// passes only "scene", so in rename mode the scene keeps its own gid.
		gid = getIntent().getIntExtra("gid",-1);

		if(isUpdate){
			try{
				mScene = new Gson().fromJson(sceneStr, Scene.class);
			}catch (Exception e){}
			if(mScene == null){
				Toast.makeText(this,"参数错误！",Toast.LENGTH_SHORT).show();
				finish();
			}else{
				setTitle("编辑场景名");
				findViewById(R.id.lab_old_name).setVisibility(View.VISIBLE);
				TextView tvOldName = findViewById(R.id.txt_group_name);
				tvOldName.setText(mScene.name);
				tvOldName.setVisibility(View.VISIBLE);
			}
		}else{
			setTitle("添加场景");
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍候...");
		progressDialog.setCancelable(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog!=null){
			progressDialog.dismiss();
		}
	}

	/**
	 * 确定创建或修改
	 */
	public void onConfirmEditGroupClicked(View view) {
		// Clearing first stops an earlier required-field error from lingering after a valid entry.
		mEditGroup.setError(null);
		String sceneName = mEditGroup.getText().toString().trim();
		if (TextUtils.isEmpty(sceneName)) {
			mEditGroup.setError(getString(R.string.field_required));
			return;
		}

		if (isUpdate) {
			updateSceneName(sceneName);
		}
		else {
			addScene(sceneName);
		}
	}

	/**
	 * 更新场景名称
	 */
	private void updateSceneName(String name) {
		progressDialog.show();
		// The new name is written into mScene before the request, so after a failure mScene
		// already carries it and a retry resends it.
		mScene.name = name;
		HttpApiInstance.api.editScene(mScene)
				.observe(this, new Observer<ApiResponse<Scene>>() {
				@Override
				public void onChanged(@Nullable ApiResponse<Scene> sceneApiResponse) {
					progressDialog.hide();
					if (sceneApiResponse != null) {
						if (sceneApiResponse.hasNetworkError()) {
							Snackbar.make(mEditGroup, "网络异常，请稍候重试！",
									Snackbar.LENGTH_SHORT).show();
						} else {
							if (sceneApiResponse.isSuccessful()) {
								finish();
							} else {
								Snackbar.make(mEditGroup, "服务异常，请稍候重试！",
										Snackbar.LENGTH_SHORT).show();
							}
						}
					} else {
						Snackbar.make(mEditGroup, "服务异常，请稍候重试！",
								Snackbar.LENGTH_SHORT).show();
					}
				}
			});
	}

	/**
	 * 添加场景
	 */
	private void addScene(String name) {
		progressDialog.show();
		Scene scene = new Scene();
		// When the extra was absent, this gid is -1 and is sent as is.
		scene.gid = gid;
		scene.name = name;

		HttpApiInstance.api.addScene(scene)
				.observe(this, new Observer<ApiResponse<Scene>>() {
				@Override
				public void onChanged(@Nullable ApiResponse<Scene> sceneApiResponse) {
					progressDialog.hide();
					if (sceneApiResponse != null) {
						if (sceneApiResponse.hasNetworkError()) {
							Snackbar.make(mEditGroup, "网络异常，请稍候重试！",
									Snackbar.LENGTH_SHORT).show();
						} else {
							// Unlike the rename path, success here is judged by a non-null data
							// payload rather than by isSuccessful.
							if (sceneApiResponse.data != null) {
								finish();
							} else {
								Snackbar.make(mEditGroup, "服务异常，请稍候重试！",
										Snackbar.LENGTH_SHORT).show();
							}
						}
					} else {
						Snackbar.make(mEditGroup, "服务异常，请稍候重试！",
								Snackbar.LENGTH_SHORT).show();
					}
				}
			});
	}
}
