/*
 * Edits one hardware entry of a group, or adds a new one, by keeping a working copy of its values
 * in fields that the views mirror. loadParams reads the intent and the cached group, copies an
 * existing entry's values and may start fetching the group's device list; initView then fills the
 * views from those fields, so the two must run in that order. Pick dialogs change fields and views
 * together, and onEditHwClicked checks the form, builds a Hardware from the fields and sends an
 * add or update request, changing the cache only after the server succeeds. Deleting goes
 * askForDelete, doDelete, and failed loads or deletes end in showLoadingError, whose retry picks
 * the failed request by whether the group's device list is loaded.
 */
package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.galbevo.iot.R;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.EmptyDataBean;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.hardware.HardwareType;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.galbevo.iot.utils.IconUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fields below are the form's working state: loadParams and the pick dialogs write them, and
 * createHw and updateLocal read them when saving.
 */
public class ActivityEditHardware extends AppCompatActivity {
	/**
	 * True when adding; decides whether the delete button shows and whether saving calls
	 * addHardware or updateHardware.
	 */
	private boolean isNewAdd;
	/**
	 * Both stay -1 on a new add until a device is picked; createHw sends id as is, so a new entry
	 * goes out with id -1.
	 */
	private int devId = -1;
	private int id = -1;

	/**
	 * Stays -1 until loadParams copies it from the hardware or a type pick sets it.
	 */
	private int type = -1;
	/**
	 * Holds one of RELAY_ACTION_TYPE_ID once picked; on a new add it starts at 0, which matches no
	 * id, so no action name is shown.
	 */
	private int relayActionType;
	private int relayActionDelay;
	/**
	 * Null means no address picked; a type change resets both addresses to null.
	 */
	private String address = null;

	private String address2 = null;
	
	private String unit;
	private String name;
	
	/**
	 * Holds a DuerosType constant name such as "LIGHT", or null when cleared.
	 */
	private String duerosType;
	/**
	 * The cached entry itself, null on a new add; updateLocal writes the saved values straight
	 * into it.
	 */
	protected Hardware hardware;
	private IotDevice device;
	/**
	 * Built on the first device pick and kept; devNames holds the label for the same index.
	 */
	private List<IotDevice> availableDevices;
	private String[] devNames;
	/**
	 * Parallel resource arrays: position i names and identifies one type, and typeIndex points
	 * into both.
	 */
	private String[] typeNames;
	private int[] typeIds;
	/**
	 * Parsed from strUnitList on the first unit pick; unitItemList holds the dialog label for each
	 * entry.
	 */
	private List<DataUnit> unitList;
	private String[] unitItemList;

	private String icon;

	private TextView txtDevName;
	private TextView txtTypeName;
	private TextView txtDelayActionType;

	private TextView txtUnit;

	private TextView editHwName;

	private TextView editRelayDelay;

	private TextView txtAddress;
	private TextView txtAddress2;
	private TextView txtAddrTitle;
	private TextView txtAddr2Title;
	private TextView txtAliasTitle0;
	private TextView txtStateAlias0;
	private TextView txtAliasTitle1;
	private TextView txtStateAlias1;

	private TextView txtDuerosType;
	private View vRelayActionDelay ;
	private View vRelayActionType ;
	private View vStateAlias0;
	private View vStateAlias1 ;

	private View vUnit;

	private View vAddr2;

	private ImageView ivIcon;

	private TextView txtGroupName;
	private HardwareGroup group;
	private View btnDelete;
	private View progressBar;
	/**
	 * -1 until a type is known; it also picks the address prefix from ADDRESS_PREFIX by position.
	 */
	private int typeIndex = -1;
	private ProgressDialog progressDialog;
    /**
     * Parallel to RELAY_ACTION_TYPE_ID: the name at i labels id i, and the id is what is stored as
     * subType.
     */
    final String[] RELAY_ACTION_NAMES =  {"正常动作","点动输出","延时动作","互锁"};
    final int[] RELAY_ACTION_TYPE_ID = {1,2,3,4};

	/**
	 * Address prefix by type position, so typeIndex 1 gives addresses "B01" to "B99".
	 */
	final String []ADDRESS_PREFIX = {"A","B","C"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_hardware);

		// Not cancelable, so the user waits while loadDevice fetches the device list.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍候");
		progressDialog.setCancelable(false);

		// loadParams fills the fields that initView copies into the views, so it must run first.
		// An unknown group makes it finish the screen, which then has nothing to show.
		loadParams();
		if (isFinishing())
			return;
		initView();
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Raised on every exit from this screen, whether or not anything was saved.
		MainActivity.sRefreshFlag = true;
	}

	private void initView() {
		btnDelete = findViewById(R.id.btn_delete);
		// Only existing entries can be deleted; a new one has nothing on the server yet.
		if(!isNewAdd){
			btnDelete.setVisibility(View.VISIBLE);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					askForDelete();
				}
			});
		}

		progressBar = findViewById(R.id.progressBar);
		txtGroupName = findViewById(R.id.txtGroup);
		txtAddress = findViewById(R.id.txtAddress);
		txtAddress2= findViewById(R.id.txtAddress2);
		txtDevName = findViewById(R.id.txtDevName);
		txtTypeName = findViewById(R.id.txtTypeName);
		editHwName = findViewById(R.id.editHwName);
		txtUnit = findViewById(R.id.txtUnit);
		txtAddrTitle = findViewById(R.id.txt_addr_title);
		txtAddr2Title = findViewById(R.id.txt_addr2_title);
		vAddr2 = findViewById(R.id.addr2_view);
		vUnit = findViewById(R.id.unit_view);
		vRelayActionType = findViewById(R.id.relayActionType);
		vRelayActionDelay = findViewById(R.id.relayDelay);
		txtDelayActionType =  findViewById(R.id.txtDelayActionType);
		editRelayDelay  =  findViewById(R.id.editRelayDelay);
		vStateAlias0 = findViewById(R.id.ll_state_alia0);
		vStateAlias1 = findViewById(R.id.ll_state_alia1);
		txtAliasTitle0 = vStateAlias0.findViewById(R.id.txt_alias0_title);
		txtStateAlias0 = vStateAlias0.findViewById(R.id.edit_state_alia0);
		txtAliasTitle1 = vStateAlias1.findViewById(R.id.txt_alias1_title);
		txtStateAlias1 = vStateAlias1.findViewById(R.id.edit_state_alia1);
		txtDuerosType = findViewById(R.id.txtDuerosType);
		ivIcon = findViewById(R.id.iv_icon);

		txtGroupName.setText(group.name);
		if(!TextUtils.isEmpty(icon)){
			ivIcon.setImageResource(IconUtils.getResourceId(getApplicationContext(), icon));
		}

		if(address != null)
			txtAddress.setText(address);

		if(address2 != null)
			txtAddress2.setText(address2);

		// Null while the device list is still loading; loadDevice's callback fills the device name
		// once it arrives.
		device = group.getDevice(devId);
		if(device != null){
			txtDevName.setText(TextUtils.isEmpty(device.name)? device.mac : device.name);
		}

		// The range check covers a type_index extra that is missing (-1) or beyond the arrays; on
		// a new add this is where type comes from.
		if(typeIndex >= 0 && typeIndex < typeNames.length){
			type = typeIds[typeIndex];
			txtTypeName.setText(typeNames[typeIndex]);
		}

		if(name !=null)
			editHwName.setText(name);

		if(unit !=null)
			txtUnit.setText(unit);

		// Null on a new add, so the alias fields start empty.
		if(hardware != null){
			txtStateAlias0.setText(hardware.state0);
			txtStateAlias1.setText(hardware.state1);
		}

		// Each type shows its own rows: state relays show both aliases, relays show the action
		// rows, digital values show a config address and unit.
		if(type == HardwareType.RELAY_STATE){
			txtAliasTitle0.setText("状态0别名");
			txtAliasTitle1.setText("状态1别名");
			vStateAlias0.setVisibility(View.VISIBLE);
			vStateAlias1.setVisibility(View.VISIBLE);
		}else if(type == HardwareType.RELAY){
			vRelayActionType.setVisibility(View.VISIBLE);
			// Any action but type 1 fills the delay text; for type 4 the row is hidden again below
			// because only 2 and 3 keep it.
			if(relayActionType != RELAY_ACTION_TYPE_ID[0]){
				vRelayActionDelay.setVisibility(View.VISIBLE);
				editRelayDelay.setText(String.valueOf(relayActionDelay));
			}

			// Maps the stored id to its name; with no match, as with 0 on a new add, the text
			// stays empty and saving asks for it.
			for(int i=0; i < RELAY_ACTION_TYPE_ID.length; i++){
				if(relayActionType == RELAY_ACTION_TYPE_ID[i])
					txtDelayActionType.setText(RELAY_ACTION_NAMES[i]);
			}

			if(relayActionType == 3 || relayActionType ==2)
				vRelayActionDelay.setVisibility(View.VISIBLE);
			else
				vRelayActionDelay.setVisibility(View.GONE);

			// A jog action uses only the first alias, titled as the action name.
			if(relayActionType == 2){
				txtAliasTitle0.setText("动作名称");
				vStateAlias0.setVisibility(View.VISIBLE);
				vStateAlias1.setVisibility(View.GONE);
			}else{
				txtAliasTitle0.setText("状态0别名");
				txtAliasTitle1.setText("状态1别名");
				vStateAlias0.setVisibility(View.VISIBLE);
				vStateAlias1.setVisibility(View.VISIBLE);
			}

			// Type 4 needs a second action address, so its row is shown.
			if(relayActionType == 4){ //互锁
				vAddr2.setVisibility(View.VISIBLE);
			}else
				vAddr2.setVisibility(View.GONE);

		}else if (type == HardwareType.DIGITAL_VALUE)
		{
			// Digital values reuse the second address row as the config address.
			txtAddr2Title.setText("配置地址");
			vAddr2.setVisibility(View.VISIBLE);
		}

		// Only digital values carry a unit.
		vUnit.setVisibility(type==HardwareType.DIGITAL_VALUE ? View.VISIBLE:View.GONE);

		// An unknown stored name gives an empty label rather than an error.
		if(duerosType != null){
			String typeName = DuerosType.getTypeName(duerosType);
			txtDuerosType.setText(typeName);
		}
	}

	private void loadParams() {
		// Loaded before the group check so the arrays exist before any later lookup.
		typeNames = getResources().getStringArray(R.array.hwTypeName);
		typeIds= getResources().getIntArray(R.array.hwTypeId);

		isNewAdd = getIntent().getBooleanExtra("isNewAdd", false);
		int gid = getIntent().getIntExtra("gid", -1);
		// A missing gid extra reads as -1; with no such group the screen shows an error and
		// closes.
		group = DataCache.getInstance().getHardwareGroup(gid);

		if(group == null){
			Toast.makeText(this, "参数错误" , Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// LiveData delivers only once the activity is started, so the callback reading devId runs
		// after the lines below have set it.
		loadDevice();

		if(!isNewAdd){
			id = getIntent().getIntExtra("id", -1);
			// An existing entry is looked up by id in the group, then each field is copied into
			// the working state.
			hardware = group.getHardware(id);
			unit = hardware.unit;

			devId = hardware.devId;
			name = hardware.name;
			type = hardware.type;
			address = hardware.addr;
			address2 = hardware.addr2;
			icon = hardware.icon;
			duerosType = hardware.duerosType;
			// typeIndex is the position of the stored type in typeIds; it stays -1 when the type
			// is not in the resource list.
			for(int i =0 ; i < typeIds.length; i++){
				if(type == typeIds[i]){
					typeIndex = i;
					break;
				}
			}

			// Subtype and delay are read only for relays; other types keep 0 for both.
			if(type == HardwareType.RELAY){
				relayActionType = hardware.subType;
				relayActionDelay = hardware.actionDelay;
			}
			setTitle("硬件设置");
		}else{
			// A new add gets its type position from the caller; initView turns it into a type id.
			typeIndex = getIntent().getIntExtra("type_index", -1);
			setTitle("添加硬件");
		}
	}

	/**
	 * Not cancelable, so only the two buttons can close the prompt.
	 */
	private void askForDelete() {
		new AlertDialog.Builder(ActivityEditHardware.this)
				.setMessage("请确认是否要删除？")
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						doDelete();
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Sends the cached entry; the group and cache change only after the server succeeds, and then
	 * the screen closes.
	 */
	private void doDelete(){
		progressBar.setVisibility(View.VISIBLE);
		HttpApiInstance.api.deleteHardware(hardware).observe(ActivityEditHardware.this,new Observer<ApiResponse<EmptyDataBean>>() {
			@Override
			public void onChanged(ApiResponse<EmptyDataBean> response) {
				progressBar.setVisibility(View.INVISIBLE);
				if(response != null){
					// A network error and a server refusal show different messages, but both go to
					// showLoadingError, whose retry calls doDelete again.
					if(response.hasNetworkError()){
						showLoadingError("网络异常");
					}else if(response.isSuccessful()){
						group.removeHardware(hardware);
						DataCache.getInstance().applayChanges();
						finish();
					}else{
						showLoadingError("服务异常");
					}
				}else
					showLoadingError("服务异常");
			}
		});
	}

	/**
	 * Returns at once when the group already holds its device list, so the request runs at most
	 * once per loaded group.
	 */
	private void loadDevice() {
		if(group.iotDeviceList != null)
			return;

		progressDialog.show();
		HttpApiInstance.api.getDevice(group.gid).observe(this, new Observer<ApiResponse<List<IotDevice>>>() {
			@Override
			public void onChanged(ApiResponse<List<IotDevice>> response) {
				// hide keeps the dialog object for a retry; onDestroy dismisses it.
				progressDialog.hide();
				if (response != null) {
					if (response.hasNetworkError()) {
						showLoadingError("网络异常");
					} else if(response.data != null){
						// Stores the list in the group through the cache, then resolves the device
						// name, since initView ran before the data arrived.
						DataCache.getInstance().updateGroupDevice(group, response.data);
						DataCache.getInstance().applayChanges();
						device = group.getDevice(devId);
						if(device != null){
							txtDevName.setText(TextUtils.isEmpty(device.name)? device.mac : device.name);
						}
					} else{
						showLoadingError("服务异常");
					}
				} else {
					showLoadingError("服务异常");
				}
			}
		});
	}

    /**
     * Modal error shared by loading and deleting. Cancel closes the screen; retry re-runs the
     * request that failed.
     */
    private void showLoadingError(String errString){
		new AlertDialog.Builder(this)
				.setTitle("加载失败")
				.setMessage(errString)
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
				.setPositiveButton("重试", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Only a failed load leaves the device list unloaded; with it loaded, the
						// delete failed.
						if(group.iotDeviceList != null)
							doDelete();
						else
							loadDevice();
					}
				})
				.setCancelable(false)
				.show();
	}

    /**
     * Checks fields in order and stops at the first empty one, marking it; only a fully valid form
     * reaches a request.
     */
    public void onEditHwClicked(View view){
		if(editHwName.length() == 0){
			editHwName.setError(getString(R.string.field_required));
			return;
		}
		editHwName.setError(null);

		// The device text is only ever set together with device, so a non-empty name means
		// createHw can read device.mac.
		if(txtDevName.length() == 0){
			txtDevName.setError(getString(R.string.field_required));
			return;
		}

		if(txtTypeName.length() == 0){
			txtTypeName.setError(getString(R.string.field_required));
			return;
		}

		if(type == HardwareType.RELAY){
			if(txtDelayActionType.length() == 0){
				txtDelayActionType.setError(getString(R.string.field_required));
				return;
			}
			// Only jog (2) and delayed (3) actions show and take a delay, which must be a whole
			// decimal number for Integer.valueOf.
			if(relayActionType == 3 || relayActionType == 2) {
				if (editRelayDelay.length() == 0) {
					editRelayDelay.setError(getString(R.string.field_required));
					return;
				}else {
					editRelayDelay.setError(null);
					relayActionDelay = Integer.valueOf(editRelayDelay.getText().toString().trim());
				}
			}
		}

		// Addresses are read back from the views, so a second address never picked becomes an
		// empty string, not null.
		address = txtAddress.getText().toString().trim();
		address2 = txtAddress2.getText().toString().trim();
		if(address.length() == 0){
			txtAddress.setError(getString(R.string.field_required));
			return;
		}
		// The second address is required only when its row shows for a non-digital type, which is
		// the type 4 relay case; a digital value's config address is optional.
		if(type != HardwareType.DIGITAL_VALUE && vAddr2.getVisibility() == View.VISIBLE){ //互锁
			if(address2.length() == 0) {
				txtAddress2.setError(getString(R.string.field_required));
				return;
			}
		}

		if(type == HardwareType.DIGITAL_VALUE){
			if(txtUnit.length() == 0){
				txtUnit.setError(getString(R.string.field_required));
				return;
			}
		}

		// The unit is read from its view for every type, not only digital values.
		unit = txtUnit.getText().toString().trim();
		name = editHwName.getText().toString().trim();
		// This local object shadows the hardware field, so the cached entry stays unchanged until
		// updateLocal copies the values in.
		final Hardware hardware = createHw(type, id);

		if(isNewAdd){
			progressBar.setVisibility(View.VISIBLE);
			HttpApiInstance.api.addHardware(hardware).observe(this, new Observer<ApiResponse<Hardware>>() {
				@Override
				public void onChanged(ApiResponse<Hardware> newHardwareApiResponse) {
					progressBar.setVisibility(View.INVISIBLE);
					if(newHardwareApiResponse != null){
						if(newHardwareApiResponse.isSuccessful()){
							// The object returned by the server, not the request, is stored in the
							// group.
							group.addHardware(newHardwareApiResponse.data);
							DataCache.getInstance().applayChanges();
							new AlertDialog.Builder(ActivityEditHardware.this)
									.setTitle("提示")
									.setMessage("添加成功")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											finish();
										}
									}).setCancelable(false)
									.show();
						} else if(1003 == newHardwareApiResponse.result) {
							new AlertDialog.Builder(ActivityEditHardware.this)
									.setTitle("提示")
									.setMessage("已存在，添加失败")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).setCancelable(false)
									.show();
						}else{
							new AlertDialog.Builder(ActivityEditHardware.this)
									.setTitle("提示")
									.setMessage("添加失败，请稍后重试")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).setCancelable(false)
									.show();
						}
					}else{
						new AlertDialog.Builder(ActivityEditHardware.this)
								.setTitle("提示")
								.setMessage("添加失败，请稍后重试")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).setCancelable(false)
								.show();
					}
				}
			});
		}else{
			progressBar.setVisibility(View.VISIBLE);
			HttpApiInstance.api.updateHardware(hardware).observe(this, new Observer<ApiResponse<EmptyDataBean>>() {
				@Override
				public void onChanged(ApiResponse<EmptyDataBean> newHardwareApiResponse) {
					progressBar.setVisibility(View.INVISIBLE);
					if(newHardwareApiResponse != null){
						if(newHardwareApiResponse.isSuccessful()){
							// Copies the same values into the cached entry, so the cache matches
							// what was sent before the screen closes.
							updateLocal();
							new AlertDialog.Builder(ActivityEditHardware.this)
									.setTitle("提示")
									.setMessage("更新成功")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											finish();
										}
									}).setCancelable(false)
									.show();
						}else{
							new AlertDialog.Builder(ActivityEditHardware.this)
									.setTitle("提示")
									.setMessage("更新失败，请稍后重试")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).setCancelable(false)
									.show();
						}
					}else{
						new AlertDialog.Builder(ActivityEditHardware.this)
								.setTitle("提示")
								.setMessage("更新失败，请稍后重试")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).setCancelable(false)
								.show();
					}
				}
			});
		}
	}


	/**
	 * Mirrors createHw field for field, then applies the cache; device is non-null here for the
	 * same reason as in onEditHwClicked.
	 */
	private void updateLocal() {
		hardware.addr = address;
		hardware.addr2 = address2;
		hardware.name = name;
		hardware.type = type;
		hardware.devId = devId;
		hardware.id = id;

		hardware.subType = relayActionType;
		hardware.actionDelay = relayActionDelay;

		hardware.unit = unit;
		hardware.mac = device.mac;
		hardware.icon = icon;
		hardware.state0 = txtStateAlias0.getText().toString().trim();
		hardware.state1 = txtStateAlias1.getText().toString().trim();
		hardware.duerosType = duerosType;

		DataCache.getInstance().applayChanges();
	}

	/**
	 * Type and id come in as arguments; every other value comes from the fields, and the aliases
	 * come from their views even when hidden.
	 */
	private Hardware createHw(int type, int id) {
    	final Hardware hardware = new Hardware();
		hardware.addr = address;
		hardware.addr2 = address2;
		hardware.name = name;
		hardware.type = type;
		hardware.devId = devId;
		hardware.id = id;
		hardware.subType = relayActionType;//继电器功能
		hardware.actionDelay = relayActionDelay; //继电器延时
		hardware.unit = unit;
		hardware.mac = device.mac;

		hardware.state0 = txtStateAlias0.getText().toString().trim();
		hardware.state1 = txtStateAlias1.getText().toString().trim();
		hardware.icon = icon;
		hardware.duerosType = duerosType;
		return hardware;
	}

	/**
	 * Picking a different type clears both addresses and the action name, because the address
	 * prefix depends on the type position.
	 */
	public void onSelectHwType(View view){
    	new AlertDialog.Builder(this)
				.setTitle("选择类别")
				.setItems(typeNames, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if(type != typeIds[item]){
							address = null;
							txtAddress.setText("");
							address2 = null;
							txtAddress2.setText("");
							txtDelayActionType.setText("");
						}
						type = typeIds[item];
						typeIndex = item;
						txtTypeName.setError(null);
						txtTypeName.setText(typeNames[item]);
						if(type == HardwareType.RELAY_STATE){
							txtAddrTitle.setText("状态地址");
							txtAliasTitle0.setText("状态0别名");
							txtAliasTitle1.setText("状态1别名");
							vStateAlias0.setVisibility(View.VISIBLE);
							vStateAlias1.setVisibility(View.VISIBLE);
						}else if(relayActionType == 2){
							txtAliasTitle0.setText("动作名称");
							vStateAlias0.setVisibility(View.VISIBLE);
							vStateAlias1.setVisibility(View.GONE);
						}else{
							vStateAlias0.setVisibility(View.GONE);
							vStateAlias1.setVisibility(View.GONE);
						}

						// Only relays show the action rows; other types hide both and title the
						// first address as a data address.
						if(type == HardwareType.RELAY){
							vRelayActionType.setVisibility(View.VISIBLE);
							txtAddrTitle.setText("动作地址");

						} else{
							txtAddrTitle.setText("数据地址");
							vRelayActionType.setVisibility(View.GONE);
							vRelayActionDelay.setVisibility(View.GONE);

							if(type == HardwareType.DIGITAL_VALUE){
								vAddr2.setVisibility(View.VISIBLE);
								txtAddr2Title.setText("配置地址");
							} else
								vAddr2.setVisibility(View.GONE);

						}

						vUnit.setVisibility(type==HardwareType.DIGITAL_VALUE ? View.VISIBLE:View.GONE);
					}
				}).show();
	}

    public void onSelectDevClick(View view){
		// Builds the list only once the group's devices are loaded; before that it stays null and
		// the next click tries again.
		if(availableDevices == null && group.iotDeviceList != null){
			availableDevices = new ArrayList<>();
			for(IotDevice device : group.iotDeviceList){
				if(device.type != IotDevice.TYPE_EZVIZ_IPC && device.type != IotDevice.TYPE_RTSP_IPC) //跳过类型100与101的设备
					availableDevices.add(device);
			}

			// devNames is built only for a non-empty list; an empty one shows the snackbar below
			// instead.
			if(availableDevices.size() > 0){
				devNames = new String[availableDevices.size()];
				for(int i=0; i < devNames.length; i++){
					IotDevice device = availableDevices.get(i);
					devNames[i] = TextUtils.isEmpty(device.name)? device.mac : device.name;
				}
			}
		}

		if(availableDevices == null || availableDevices.size() == 0){
			Snackbar.make(txtDevName, "此分组没有可用的设备", Snackbar.LENGTH_SHORT).show();
			return;
		}

    	new AlertDialog.Builder(this)
				.setTitle("选择设备")
				.setItems(devNames, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The dialog item index matches availableDevices, as devNames was built in
						// the same order.
						device = availableDevices.get(item);
						devId = device.id; //更新devId
						txtDevName.setError(null);
						txtDevName.setText(TextUtils.isEmpty(device.name)? device.mac : device.name);
					}
				}).show();
	}

    public void onSelectAddress(View view){
		// Device and type must be set first, because the prefix comes from typeIndex.
		if(txtDevName.length() == 0){
			txtDevName.setError(getString(R.string.field_required));
			return;
		}
		if(txtTypeName.length() == 0){
			txtTypeName.setError(getString(R.string.field_required));
			return;
		}
		final List<String> validAddress = new ArrayList<>();

		// Offers 99 addresses, prefix plus a two-digit number: typeIndex 0 gives "A01" to "A99".
		for (int i = 0; i < 99; i++) {
			validAddress.add(String.format(Locale.getDefault(),"%s%02d", ADDRESS_PREFIX[typeIndex], i + 1));
		}

		if(validAddress.size() > 0){
			String[] items = validAddress.toArray(new String[validAddress.size()]);
			new AlertDialog.Builder(this)
					.setTitle("选择地址")
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							address = validAddress.get(item);
							txtAddress.setError(null);
							txtAddress.setText(address);
						}
					}).show();
		}
	}
    /**
     * The item index maps to both the action name and its id, so the arrays must stay parallel.
     */
    public void onSelectRelayActionType(View view){
    	new AlertDialog.Builder(this)
				.setTitle("选择动作类型")
				.setItems(RELAY_ACTION_NAMES, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						txtDelayActionType.setError(null);
						txtDelayActionType.setText(RELAY_ACTION_NAMES[item]);
						relayActionType = RELAY_ACTION_TYPE_ID[item];
						// Only jog (2) and delayed (3) actions show the delay row.
						if(relayActionType == 3 ||relayActionType ==2)
							vRelayActionDelay.setVisibility(View.VISIBLE);
						else
							vRelayActionDelay.setVisibility(View.GONE);

						// Type 4 uses two action addresses, so both titles are numbered.
						if(relayActionType == 4){ //互锁
							vAddr2.setVisibility(View.VISIBLE);
							txtAddrTitle.setText("动作地址1");
							txtAddr2Title.setText("动作地址2");
						}else{
							vAddr2.setVisibility(View.GONE);
							txtAddrTitle.setText("动作地址");
						}

						// A jog action shows only the action-name row; the other actions hide both
						// alias rows.
						if(relayActionType == 2){
							txtAliasTitle0.setText("动作名称");
							vStateAlias0.setVisibility(View.VISIBLE);
							vStateAlias1.setVisibility(View.GONE);
						}else{
							vStateAlias0.setVisibility(View.GONE);
							vStateAlias1.setVisibility(View.GONE);
						}
					}
				}).show();
	}

    /**
     * The prefix defaults to the one for the first address, as for type 4 relays; digital values
     * use "D" and jog actions use "B".
     */
    public void onSelectAddress2(View view){

		final List<String> validAddress = new ArrayList<>();
		String PRE_FIX = ADDRESS_PREFIX[typeIndex];

		if(type == HardwareType.DIGITAL_VALUE)
			PRE_FIX = "D";
		else if(relayActionType == 2)//点动
		{
			// A jog action's list starts with "-", so it holds 100 items, "-" then "B01" to "B99";
			// "-" clears the second address.
			validAddress.add("-");
			PRE_FIX = "B";
		}

		for (int i = 0; i < 99; i++) {
			validAddress.add(String.format(Locale.getDefault(),"%s%02d", PRE_FIX, i + 1));
		}

		if(validAddress.size() > 0){
			String[] items = validAddress.toArray(new String[validAddress.size()]);
			new AlertDialog.Builder(this)
					.setTitle("选择地址")
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							address2 = validAddress.get(item);
							txtAddress2.setError(null);
							// Picking "-" leaves address2 null and the view empty, as though
							// nothing was picked.
							if("-".equals(address2)){
								address2 = null;
								txtAddress2.setText("");
							} else
								txtAddress2.setText(address2);

						}
					}).show();
		}
	}

	/**
	 * The dialog is preselected from the stored name; a pick turns the resource back into a name
	 * in the form IconUtils uses for the server.
	 */
	public void onSelectIcon(View view){
		IconSelectDialog dialog = new IconSelectDialog(view.getContext());
		dialog.setSelectedIcon(IconUtils.getResourceId(this, icon));
		dialog.setListener(new IconSelectDialog.IconSelectListener() {
			@Override
			public void onIconSelect(int resId) {
				String iconName = getResources().getResourceEntryName(resId);
				icon = IconUtils.adaptToRemoteName(iconName);
				ivIcon.setImageResource(resId);
			}
		});
		dialog.show();
	}

	/**
	 * Each constant carries the label shown to the user; the constant name is what duerosType
	 * stores.
	 */
	enum DuerosType {
		LIGHT("灯"),
		CURTAIN("窗帘"),
		CURT_SIMP("窗纱"),
		SOCKET("插座"),

		SWITCH("开关");

		private final String typeName;
		DuerosType(String typeName){
			this.typeName = typeName;
		}
		public String getTypeName() {
			return typeName;
		}

		/**
		 * Maps a stored constant name to its label, giving "" for an unknown name; callers pass
		 * non-null, since switching on a null String throws.
		 */
		public static String getTypeName(String name){
			String typeName = "";
			switch (name){
				case "LIGHT":
					typeName = LIGHT.getTypeName();
					break;
				case "CURTAIN":
					typeName = CURTAIN.getTypeName();
					break;
				case "CURT_SIMP":
					typeName = CURT_SIMP.getTypeName();
					break;
				case "SOCKET":
					typeName = SOCKET.getTypeName();
					break;
				case "SWITCH":
					typeName = SWITCH.getTypeName();
					break;
			}
			return typeName;
		}
	}

	/**
	 * Two parallel arrays: labels are shown in the dialog, and the constant name at the same index
	 * is stored.
	 */
	public void onSelectDuerosType(View view){
		final String[] duerosNames = {
				DuerosType.LIGHT.getTypeName(),
				DuerosType.CURTAIN.getTypeName(),
				DuerosType.CURT_SIMP.getTypeName(),
				DuerosType.SOCKET.getTypeName(),
				DuerosType.SWITCH.getTypeName()};

		final String[] duerosTypeName = {
				DuerosType.LIGHT.name(),
				DuerosType.CURTAIN.name(),
				DuerosType.CURT_SIMP.name(),
				DuerosType.SOCKET.name(),
				DuerosType.SWITCH.name()};

    	new AlertDialog.Builder(this)
				.setTitle("选择小度设备类型")
				.setItems(duerosNames, (dialog, item) -> {
					duerosType = duerosTypeName[item];
					String typeName = DuerosType.getTypeName(duerosType);
					txtDuerosType.setText(typeName);
					dialog.dismiss();
				}).show();
	}

	/**
	 * Clearing to null makes initView skip the label on the next load.
	 */
	public void onClearDuerosType(View view){
		duerosType = null;
		txtDuerosType.setText("");
	}

	/**
	 * Parses the unit list once; each dialog line shows name and symbol, but only the symbol is
	 * stored.
	 */
	public void onSelectUnit(View view){
		if(unitList == null) {
			unitList = JSON.parseArray(strUnitList, DataUnit.class);
			unitItemList = new String[unitList.size()];
			for (int i = 0; i < unitItemList.length; i++)
				unitItemList[i] = String.format("%s\t\t%s", unitList.get(i).unitName, unitList.get(i).unitSymbol);
		}

		new AlertDialog.Builder(this)
				.setTitle("选择地址")
				.setItems(unitItemList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						unit = unitList.get(item).unitSymbol;
						txtUnit.setError(null);
						txtUnit.setText(unit);
					}
				}).show();
	}

	/**
	 * Target of the JSON parse in onSelectUnit; its public fields take the matching JSON keys.
	 */
	public static class DataUnit{
		public String unitName;
		public String unitSymbol;
	}

	/**
	 * JSON array of name and symbol pairs; its order is the order shown in the unit dialog.
	 */
	private String strUnitList = "[{\"unitName\":\"毫米汞柱\",\"unitSymbol\":\"mmHg\"},{\"unitName\":\"像素\",\"unitSymbol\":\"pixel\"},{\"unitName\":\"照度\",\"unitSymbol\":\"Lux\"},{\"unitName\":\"分贝\",\"unitSymbol\":\"dB\"},{\"unitName\":\"百分比\",\"unitSymbol\":\"%\"},{\"unitName\":\"流明\",\"unitSymbol\":\"lm\"},{\"unitName\":\"比特\",\"unitSymbol\":\"bit\"},{\"unitName\":\"百万分率\",\"unitSymbol\":\"ppm\"},{\"unitName\":\"克每毫升\",\"unitSymbol\":\"g/mL\"},{\"unitName\":\"克每升\",\"unitSymbol\":\"g/L\"},{\"unitName\":\"毫克每升\",\"unitSymbol\":\"mg/L\"},{\"unitName\":\"微克每平方分米每天\",\"unitSymbol\":\"μg/(d㎡·d)\"},{\"unitName\":\"微克每立方米\",\"unitSymbol\":\"μg/m³\"},{\"unitName\":\"毫克每立方米\",\"unitSymbol\":\"mg/m³\"},{\"unitName\":\"克每立方米\",\"unitSymbol\":\"g/m³\"},{\"unitName\":\"千克每立方米\",\"unitSymbol\":\"kg/m³\"},{\"unitName\":\"纳法\",\"unitSymbol\":\"nF\"},{\"unitName\":\"皮法\",\"unitSymbol\":\"pF\"},{\"unitName\":\"微法\",\"unitSymbol\":\"μF\"},{\"unitName\":\"法拉\",\"unitSymbol\":\"F\"},{\"unitName\":\"欧姆\",\"unitSymbol\":\"Ω\"},{\"unitName\":\"微安\",\"unitSymbol\":\"μA\"},{\"unitName\":\"毫安\",\"unitSymbol\":\"mA\"},{\"unitName\":\"千安\",\"unitSymbol\":\"kA\"},{\"unitName\":\"安培\",\"unitSymbol\":\"A\"},{\"unitName\":\"毫伏\",\"unitSymbol\":\"mV\"},{\"unitName\":\"伏特\",\"unitSymbol\":\"V\"},{\"unitName\":\"毫秒\",\"unitSymbol\":\"ms\"},{\"unitName\":\"秒\",\"unitSymbol\":\"s\"},{\"unitName\":\"分钟\",\"unitSymbol\":\"min\"},{\"unitName\":\"小时\",\"unitSymbol\":\"h\"},{\"unitName\":\"日\",\"unitSymbol\":\"day\"},{\"unitName\":\"周\",\"unitSymbol\":\"week\"},{\"unitName\":\"月\",\"unitSymbol\":\"month\"},{\"unitName\":\"年\",\"unitSymbol\":\"year\"},{\"unitName\":\"节每分钟转数\",\"unitSymbol\":\"rpm\"},{\"unitName\":\"弧度每平方秒\",\"unitSymbol\":\"rad/s²\"},{\"unitName\":\"弧度每秒\",\"unitSymbol\":\"rad/s\"},{\"unitName\":\"节\",\"unitSymbol\":\"kn\"},{\"unitName\":\"千米每小时\",\"unitSymbol\":\"km/h\"},{\"unitName\":\"米每秒\",\"unitSymbol\":\"m/s\"},{\"unitName\":\"秒\",\"unitSymbol\":\"″\"},{\"unitName\":\"分\",\"unitSymbol\":\"′\"},{\"unitName\":\"度\",\"unitSymbol\":\"°\"},{\"unitName\":\"弧度\",\"unitSymbol\":\"rad\"},{\"unitName\":\"赫兹\",\"unitSymbol\":\"Hz\"},{\"unitName\":\"微瓦\",\"unitSymbol\":\"μW\"},{\"unitName\":\"毫瓦\",\"unitSymbol\":\"mW\"},{\"unitName\":\"千瓦特\",\"unitSymbol\":\"kW\"},{\"unitName\":\"瓦特\",\"unitSymbol\":\"W\"},{\"unitName\":\"卡路里\",\"unitSymbol\":\"cal\"},{\"unitName\":\"千瓦·时\",\"unitSymbol\":\"kW·h\"},{\"unitName\":\"瓦·时\",\"unitSymbol\":\"W·h\"},{\"unitId\":33,\"unitName\":\"电子伏\",\"unitSymbol\":\"eV\"},{\"unitName\":\"千焦\",\"unitSymbol\":\"kJ\"},{\"unitName\":\"焦耳\",\"unitSymbol\":\"J\"},{\"unitName\":\"华氏度\",\"unitSymbol\":\"℉\"},{\"unitName\":\"开尔文\",\"unitSymbol\":\"K\"},{\"unitName\":\"摄氏度\",\"unitSymbol\":\"°C\"},{\"unitName\":\"毫帕\",\"unitSymbol\":\"mPa\"},{\"unitName\":\"百帕\",\"unitSymbol\":\"hPa\"},{\"unitName\":\"千帕\",\"unitSymbol\":\"kPa\"},{\"unitName\":\"帕斯卡\",\"unitSymbol\":\"Pa\"},{\"unitName\":\"毫克\",\"unitSymbol\":\"mg\"},{\"unitName\":\"克\",\"unitSymbol\":\"g\"},{\"unitName\":\"千克/公斤\",\"unitSymbol\":\"kg\"},{\"unitName\":\"吨\",\"unitSymbol\":\"t\"},{\"unitName\":\"牛\",\"unitSymbol\":\"N\"},{\"unitName\":\"毫升\",\"unitSymbol\":\"mL\"},{\"unitName\":\"升\",\"unitSymbol\":\"L\"},{\"unitName\":\"立方毫米\",\"unitSymbol\":\"mm³\"},{\"unitName\":\"立方厘米\",\"unitSymbol\":\"cm³\"},{\"unitName\":\"立方千米/立方公里\",\"unitSymbol\":\"km³\"},{\"unitName\":\"立方米\",\"unitSymbol\":\"m³\"},{\"unitName\":\"公顷\",\"unitSymbol\":\"h㎡\"},{\"unitName\":\"平方毫米\",\"unitSymbol\":\"m㎡\"},{\"unitName\":\"平方厘米\",\"unitSymbol\":\"c㎡\"},{\"unitName\":\"平方千米/平方公里\",\"unitSymbol\":\"k㎡\"},{\"unitName\":\"平方米\",\"unitSymbol\":\"㎡\"},{\"unitName\":\"纳米\",\"unitSymbol\":\"nm\"},{\"unitName\":\"微米\",\"unitSymbol\":\"μm\"},{\"unitName\":\"毫米\",\"unitSymbol\":\"mm\"},{\"unitName\":\"厘米\",\"unitSymbol\":\"cm\"},{\"unitName\":\"分米\",\"unitSymbol\":\"dm\"},{\"unitName\":\"米\",\"unitSymbol\":\"m\"},{\"unitName\":\"千米\",\"unitSymbol\":\"km\"}]";
}
