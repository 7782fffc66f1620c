/*
 * Shows one scene, passed in as JSON under the "scene" extra, and lists that scene's actions as
 * fetched from the server. onCreate parses the scene and looks up its hardware group in DataCache.
 * onResume refetches the list through loadData, whose observer replaces dataList and refreshes the
 * adapter. The group's auth bits decide whether the options menu (new action, edit scene, delete
 * scene) appears and whether tapping a row offers to delete that action. Each server call shows
 * the shared progressDialog, hides it in its observer, and on a network or service failure opens
 * the same retry dialog.
 */
package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galbevo.iot.R;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.EmptyDataBean;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.PermissionDef;
import com.galbevo.iot.model.Scene;
import com.galbevo.iot.model.SceneAction;
import com.galbevo.iot.model.hardware.HardwareType;
import com.google.gson.Gson;

import java.util.List;

public class ActivityScene extends AppCompatActivity {

	RecyclerView rv;
	DataListAdapter adapter;

	private Scene mScene;
	private HardwareGroup group;
	private List<SceneAction> dataList;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scene);
		rv = findViewById(R.id.recyclerView);
		rv.setLayoutManager(new LinearLayoutManager(this
				, LinearLayoutManager.VERTICAL, false));
		adapter = new DataListAdapter();
		rv.setAdapter(adapter);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("加载中...");
		progressDialog.setCancelable(false);

		String sceneStr = getIntent().getStringExtra("scene");
		try{
			// Gson returns null for a null string, so a missing extra leaves mScene null; the
			// mScene.gid read then throws, the empty catch absorbs it, and the check below closes
			// the activity.
			mScene = new Gson().fromJson(sceneStr,Scene.class);
			// A null group is treated further down as having no edit permission.
			group = DataCache.getInstance().getHardwareGroup(mScene.gid);
		}catch (Exception e){}
		if(mScene == null){
			Toast.makeText(this,"参数错误",Toast.LENGTH_SHORT).show();
			finish();
			// The return keeps the title line from dereferencing the null mScene.
			return;
		}
		((TextView)findViewById(R.id.txt_title)).setText(mScene.name);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up changes made in ActivitySceneActionEdit or
		// ActivitySceneEdit, which this screen starts without waiting for a result.
		loadData();
		checkEmpty();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog!=null){
			progressDialog.dismiss();;
		}
	}

	private void loadData() {
		// Clearing empties the visible rows while the request runs; the observer later points
		// dataList at the response's list rather than filling this one.
		if (dataList!=null)
			dataList.clear();
		progressDialog.show();
		// The response is observed with this activity as lifecycle owner, and the callback ends in
		// one of three outcomes.
		HttpApiInstance.api.listSceneAction(mScene.id)
				.observe(this, sceneActionResponse -> {
					progressDialog.hide();
					if (sceneActionResponse != null) {
						// A network error gets its own message; a null or unsuccessful response
						// gets the service message; only success replaces the list.
						if (sceneActionResponse.hasNetworkError()) {
							showLoadingError("网络异常");
						} else {
							if (sceneActionResponse.isSuccessful()) {
								// dataList now refers to the response's own list, so
								// deleteAction's remove edits it directly.
								dataList = sceneActionResponse.data;
								adapter.notifyDataSetChanged();
								checkEmpty();
							} else {
								showLoadingError("服务异常");
							}
						}
					} else {
						showLoadingError("服务异常");
					}
				});
	}

	private void checkEmpty(){
	}

	/**
	 * The dialog cannot be dismissed without a choice: cancel closes the activity and retry calls
	 * loadData. The delete paths use it too, so retry there reloads the list rather than repeating
	 * the delete.
	 */
	private void showLoadingError(String error) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setTitle("加载失败")
				.setMessage(error)
				.setNegativeButton(R.string.button_cancel,
						(dialogInterface, i) -> finish())
				.setPositiveButton("重试",
						(dialogInterface, i) -> loadData())
				.setCancelable(false);

		dialogBuilder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// group.auth is treated as a bit set, and the menu is inflated only when the EDIT bit is
		// set. Users without that bit see no menu items, so none of the ids below can arrive.
		if(group!=null && (group.auth & PermissionDef.EDIT)!=0){
			getMenuInflater().inflate(R.menu.scene, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		if(menuId == R.id.action_new){
			// The scene id and group id go as "sid" and "gid"; ActivitySceneActionEdit closes at
			// once if either is negative.
			Intent intent = new Intent(this, ActivitySceneActionEdit.class);
			intent.putExtra("sid",mScene.id);
			intent.putExtra("gid",mScene.gid);
			startActivity(intent);
		}else if(menuId == R.id.action_edit){
			Intent intent = new Intent(this, ActivitySceneEdit.class);
			// A non-empty "scene" extra puts ActivitySceneEdit into rename mode.
			intent.putExtra("scene",new Gson().toJson(mScene));
			startActivity(intent);
		}else if(menuId == R.id.action_delete){
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("请确认是否要删除此场景？")
					.setNegativeButton(R.string.cancel,
							(dialog, which) -> dialog.dismiss())
					.setPositiveButton(R.string.confirm,
							(dialog, which) -> doDeleteScene())
					.show();
		}
		return true;
	}

	private void doDeleteScene() {
		progressDialog.show();
		HttpApiInstance.api.deleteScene(mScene.id)
				.observe(this, (ApiResponse<EmptyDataBean> sceneApiResponse) -> {
					progressDialog.hide();
					if (sceneApiResponse != null) {
						if (sceneApiResponse.hasNetworkError()) {
							showLoadingError("网络异常");
						} else {
							if (sceneApiResponse.isSuccessful()) {
								// On success the scene no longer exists, so the screen closes
								// instead of reloading.
								finish();
							} else {
								showLoadingError("服务异常");
							}
						}
					} else {
						showLoadingError("服务异常");
					}
				});
	}

	private void onDeleteActionClick(SceneAction sceneAction) {
		// This is the same EDIT-bit test as the menu; without the bit a snackbar appears instead
		// of the confirmation.
		if(group!=null && (group.auth & PermissionDef.EDIT)!=0){
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("请确认是否要删除动作")
					.setNegativeButton(R.string.cancel,
							(dialog, which) -> dialog.dismiss())
					.setPositiveButton(R.string.confirm,
							(dialog, which) -> deleteAction(sceneAction))
					.show();
		}else{
			Snackbar.make(rv,"您暂无编辑权限", Snackbar.LENGTH_SHORT).show();
		}
	}

	private void deleteAction(SceneAction action){
		progressDialog.show();
		HttpApiInstance.api.deleteSceneAction(action.id)
				.observe(this, (ApiResponse<EmptyDataBean> sceneApiResponse) -> {
					progressDialog.hide();
					if (sceneApiResponse!=null){
						if(sceneApiResponse.hasNetworkError()){
							showLoadingError("网络异常");
						}else{
							if (sceneApiResponse.isSuccessful()){
								// The action removed is the same instance the row was bound with,
								// taken from dataList.
								dataList.remove(action);
								adapter.notifyDataSetChanged();
							}else{
								showLoadingError("服务异常");
							}
						}
					}else{
						showLoadingError("服务异常");
					}
				});
	}

	private class DataListAdapter extends RecyclerView.Adapter{
		public DataListAdapter(){ }

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_trigger_action, parent, false);
			return new ItemViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			// This runs only when getItemCount is non-zero, which requires dataList to be
			// non-null.
			SceneAction sceneAction = dataList.get(position);
			((ItemViewHolder) holder).setData(sceneAction);
		}

		@Override
		public int getItemCount() {
			// dataList is null until the first successful response arrives.
			return dataList == null ? 0 : dataList.size();
		}
	}

	/**
	 * Each row keeps the SceneAction it was last bound to, so a click anywhere on the row passes
	 * that action to onDeleteActionClick.
	 */
	private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		private TextView tvName;
		private TextView tvAction;
		private SceneAction sceneAction;
		ItemViewHolder(View itemView) {
			super(itemView);
			tvName = itemView.findViewById(R.id.name);
			tvAction = itemView.findViewById(R.id.sub_title_text);
			itemView.setOnClickListener(this);
		}

		public void setData(SceneAction sceneAction){
			this.sceneAction = sceneAction;
			tvName.setText(this.sceneAction.title);
			// SUB_TYPE_RELAY_DIANDONG actions show no state text. Otherwise actions 0, 1 and 2
			// each get a label, and any other value leaves the text view unchanged.
			if(sceneAction.subType == HardwareType.SUB_TYPE_RELAY_DIANDONG){
				tvAction.setText("");
			}else if(sceneAction.action == 0){
				tvAction.setText("关");
			}else if(sceneAction.action == 1){
				tvAction.setText("开");
			}else if(sceneAction.action == 2){
				tvAction.setText("停");
			}
		}

		@Override
		public void onClick(View view) {
			onDeleteActionClick(sceneAction);
		}
	}
}
