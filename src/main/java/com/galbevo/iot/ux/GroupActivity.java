/*
 * Shows one device group, found in DataCache by the "gid" intent extra, and lists its devices in a
 * RecyclerView. The user can add, edit and delete devices or the group, as far as the group's auth
 * value allows. Each onResume reads the group from the cache again, and it loads devices from the
 * server only while needRefresh is set; actions that open the device editor set it. Scanned QR
 * codes come back through onActivityResult and are parsed first as JSON, then as a line-separated
 * camera code, and both paths end in addDevice. Server results are observed with this activity as
 * lifecycle owner, with a progress dialog shown while they are pending.
 */
package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galbevo.iot.R;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.EmptyDataBean;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.PermissionDef;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.galbevo.permissionutil.ExplainBean;
import com.galbevo.permissionutil.ExplainPermissionsUtil;
import com.google.zxing.client.android.CaptureActivity;
import com.videogo.exception.BaseException;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.LocalValidate;

import java.util.List;

public class GroupActivity extends AppCompatActivity {
    /**
     * Request codes for startActivityForResult; onActivityResult acts only on REQUEST_CODE_QRCODE.
     */
    private final int REQUEST_CODE_QRCODE = 1;
    private final int REQUEST_CODE_IPC_QRCODE = 2;
    private final int REQUEST_CODE_IPC_ADD = 3;
    private final int REQUEST_CODE_IPC_SETTING = 4;

    RecyclerView rv;
    DeviceListAdapter adapter;

    /**
     * Read from DataCache again on every onResume and null before the first one; most handlers
     * below dereference it, several of them without a null check.
     */
    private HardwareGroup group;
    /**
     * Stays -1 when the starting intent carries no "gid" extra.
     */
    private int gid = -1;

    private ProgressDialog progressDialog;

    private TextView tvName;
    private TextView tvOfflineCall;

    /**
     * Starts true so the first onResume fetches devices. addDevice, the RTSP option and device
     * clicks set it again before leaving, so the list is fetched once more on return.
     */
    private boolean needRefresh = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        tvOfflineCall = (TextView)findViewById(R.id.txt_group_offline_call);

        rv = (RecyclerView)findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new DeviceListAdapter();
        rv.setAdapter(adapter);

        tvName = (TextView) findViewById(R.id.txt_group_name);

        gid = getIntent().getIntExtra("gid", -1);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("请稍候...");
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Reading the group again on every resume picks up anything written to the cache while
        // another screen was on top. A missing group shows a "parameter error" toast and closes
        // the screen.
        group = DataCache.getInstance().getHardwareGroup(gid);
        if(group == null){
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        else {
            tvName.setText(group.name);
            tvOfflineCall.setText(group.offlineCall);

            // The flag is cleared as soon as the request starts, not when it succeeds, so after a
            // failed load only the error dialog's retry fetches again.
            if (needRefresh) {
                loadData();
                needRefresh = false;
            }
            // Redraws from the cached list even when no fetch was started.
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();

        if(progressDialog != null){
            progressDialog.dismiss();
        }
        // Raises the static flag every time this screen is destroyed, whatever was changed here.
        MainActivity.sRefreshFlag = true;
    }

    private void showMsg(String msg){
        Snackbar.make(getWindow().getDecorView(), msg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Returns false on any failure, and the caller then shows its own invalid-code message. The
     * text is split on the first separator from the list below that occurs in it: a leading header
     * line is skipped, then serial, safe key and model follow in that order. Example
     * "HDR\nSER\nKEY\nMOD": the header ends at index 3, the serial is "SER", the key is "KEY" and
     * the model is "MOD". A single line "SER" with no separator leaves the key "" and passes "SER"
     * as both serial and model.
     */
    private boolean decodeEzvizQrCode(String result) {
        String deviceModel;
        String safeKey;
        try {
            //从以下组合中拆分序列号和验证码
            String[] split = {"\n\r", "\r\n", "\r", "\n"};
            String deviceSerialTmp = result;
            //分离出序列号和验证码
            String deviceSerial = "";
            safeKey = "";
            int index = -1;
            int interval = 1;
            // Only the first separator in list order that occurs anywhere is used, not the one at
            // the earliest position. A hit within the last two characters is discarded and the
            // loop tries the remaining separators.
            for (String s : split) {
                if (index == -1) {
                    index = deviceSerialTmp.indexOf(s);

                    if (index > (deviceSerialTmp.length() - 3)) {
                        //如果被截取的字段是放到2维码最后，则直接使用之前的
                        index = -1;
                    }

                    if (index != -1) {
                        interval = s.length();
                    }
                }
            }

            if (index != -1) {
                deviceSerialTmp = deviceSerialTmp.substring(index + interval);
            }

            //Serial
            index = -1;
            interval = 1;
            // Cuts the serial off at the next separator; if none is left, deviceSerial stays ""
            // and the whole remainder is later used as both model and serial.
            for (String s : split) {
                if (index == -1) {
                    index = deviceSerialTmp.indexOf(s);

                    if (index != -1) {
                        deviceSerial = deviceSerialTmp.substring(0, index);
                        interval = s.length();
                    }
                }
            }
            boolean serialFound = index != -1;
            if (deviceSerial != null) {
                if (index != -1 && (index + interval) <= deviceSerialTmp.length()) {
                    deviceSerialTmp = deviceSerialTmp.substring(index + interval);
                }
            }


            //Safe key
            index = -1;
            // Takes the safe key up to the next separator. With no separator the key stays "" and
            // the remainder is used as the model.
            for (String s : split) {
                if (index == -1) {
                    index = deviceSerialTmp.indexOf(s);

                    if (index != -1) {
                        safeKey = deviceSerialTmp.substring(0, index);
                    }
                }
            }
            if (deviceSerial != null) {
                // 跳过的分隔符长度沿用序列号之后的分隔符
                if (index != -1 && (index + interval) <= deviceSerialTmp.length()) {
                    deviceSerialTmp = deviceSerialTmp.substring(index + interval);
                }
            }

            deviceModel = "";
            if (deviceSerialTmp != null && deviceSerialTmp.length() > 0) {
                deviceModel = deviceSerialTmp;
            }

            // With a serial found the remainder was the model, so the serial becomes result.
            // Otherwise result is the remaining text itself.
            if (serialFound) {
                deviceSerialTmp = deviceSerial;
            }

            if (deviceSerialTmp != null) {
                result = deviceSerialTmp;
            }

            // The local check runs before the network check, so a malformed serial is reported
            // even when offline.
            LocalValidate validate = new LocalValidate();
            try {
                validate.localValidatSerialNo(result);
            }catch (BaseException e){
                handleLocalValidateSerialNoFail(e.getErrorCode());
                return false;
            }

            if (!ConnectionDetector.isNetworkAvailable(this)) {
                Snackbar.make(rv, R.string.query_camera_fail_network_exception, Snackbar.LENGTH_SHORT).show();
                return false;
            }
        }  catch (Exception e) {
            return false;
        }
        // Reached only after the serial passed validation and a network was detected.
        addDevice(result, deviceModel, IotDevice.TYPE_EZVIZ_IPC, safeKey);
        return true;
    }

    /**
     * 序列号校验失败处理
     * @param errorCode
     */
    private void handleLocalValidateSerialNoFail(int errorCode) {
        // Each of the two error codes handled here gets its own message; any other code shows the
        // generic serial_number_error text.
        switch (errorCode){
            case 410026:
                Snackbar.make(rv, R.string.serial_number_is_null, Snackbar.LENGTH_SHORT).show();
                break;
            case 410030:
                Snackbar.make(rv, "无法识别二维码", Snackbar.LENGTH_SHORT).show();
                break;
            default:
                Snackbar.make(rv, getString(R.string.serial_number_error), Snackbar.LENGTH_SHORT).show();
                break;
        }
        return;
    }
    /**
     * Fetches the group's devices and writes them into the cache. The adapter reads
     * group.iotDeviceList directly, so it redraws from whatever the cache update left there. A
     * null response, or one without data, counts as a service error; a network error gets its own
     * message. Both open the blocking retry dialog.
     */
    private void loadData(){
        progressDialog.show();
        HttpApiInstance.api.getDevice(group.gid).observe(this, new Observer<ApiResponse<List<IotDevice>>>() {
            @Override
            public void onChanged(ApiResponse<List<IotDevice>> listApiResponse) {
                progressDialog.hide();
                if(listApiResponse != null){
                    if(listApiResponse.hasNetworkError()){
                        showLoadingError("网络异常");
                    }
                    else {
                        if(listApiResponse.data != null){
                            DataCache.getInstance().updateGroupDevice(group, listApiResponse.data);
                            DataCache.getInstance().applayChanges();
                            adapter.notifyDataSetChanged();
                        }
                        else {
                            showLoadingError("服务异常");
                        }
                    }
                }
                else{
                    showLoadingError("服务异常");
                }
            }
        });
    }

    /**
     * Cannot be dismissed by tapping outside. Cancel closes the whole screen, and Retry calls
     * loadData again with the same group.
     */
    private void showLoadingError(String msg){
        new AlertDialog.Builder(this)
                .setTitle("加载失败")
                .setMessage(msg)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        loadData();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        // Without a group, or without the EDIT bit in its auth value, no menu is inflated, so
        // edit, delete and add are not offered.
        if(group != null) {
            // 需要写权限
            if ((group.auth & PermissionDef.EDIT) != 0) {
                getMenuInflater().inflate(R.menu.device_manager, menu);
            }
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The EDIT bit is checked again here; without it every item, including ones not listed
        // below, only shows the no-permission message.
        if((group.auth & PermissionDef.EDIT) == 0)
        {
            Snackbar.make(rv, "您无权限修改该组，请联系分组管理员。", Snackbar.LENGTH_SHORT).show();
            return true;
        }
        int id = item.getItemId();
        switch (id) {
            case R.id.action_edit:
                onEditClick(null);
                break;
            case R.id.action_delete:
                // Deleting needs more than EDIT: onDeleteClick requires auth to equal OWNER
                // exactly.
                onDeleteClick(null);
                break;
            case R.id.action_new:
                showNewDevOptions();
                break;
            default:break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled scan or a result without an intent is ignored silently.
        if(resultCode != RESULT_OK)
            return;
        if(intent == null)
            return;
        String data = intent.getStringExtra("data");

        if(REQUEST_CODE_QRCODE == requestCode) {
            // Because of the short-circuit, the camera parser runs only when the JSON parser
            // rejects the text, and the message shows only when both reject it.
            if(!decodeCorxQrCodeString(data) && !decodeEzvizQrCode(data)) {
                Snackbar.make(rv, R.string.error_invalid_device_qr_code, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Accepts a JSON object whose "mac" field, or failing that its "id" field, is non-empty.
     * "model" stays null and "type" stays 0 when absent, so {"id":"A1","type":3} opens the editor
     * with mac "A1", model null and type 3. Any parse or read exception returns false so the
     * caller can try the other format.
     */
    private boolean decodeCorxQrCodeString(String data){
        try {
            JSONObject json = JSON.parseObject(data);
            String mac = null;
            String model = null;
            int type = 0;
            if (json.containsKey("mac")) {
                mac = json.getString("mac");
            } else if (json.containsKey("id")) {
                mac = json.getString("id");
            }
            if (json.containsKey("model")) {
                model = json.getString("model");
            }
            if (json.containsKey("type")) {
                type = json.getIntValue("type");
            }
            if (!TextUtils.isEmpty(mac)) {
                addDevice(mac, model, type, null);
                return true;
            }
        }catch (Exception e){
            return false;
        }
        return false;
    }

    /**
     * Starts the device editor for a new device in this group with an empty function string.
     * needRefresh is set so the list is fetched again when this screen resumes.
     */
    private void addDevice(String mac, String model, int type, String verifyCode){
        Intent intent = new Intent(this, ActivityEditIotDevice.class);
        intent.putExtra("mac", mac);
        intent.putExtra("type", type);
        intent.putExtra("model", model);
        intent.putExtra("verify_code", verifyCode);
        intent.putExtra("function", "");
        intent.putExtra("gid", group.gid);

        startActivity(intent);
        needRefresh = true;
    }
    /**
     * The four labels map by index: 0 is a WiFi device and 1 a LAN device, both through
     * ActivityLANConfig; 2 is an RTSP camera; 3 is QR scanning. Options 0 and 1 pass the gid
     * field, while option 2 passes group.gid.
     */
    private void showNewDevOptions()
    {
        new AlertDialog.Builder(this).setTitle(R.string.device_add)
                .setItems(new String[]{"WiFi设备", "LAN设备", "RTSP", "扫码添加"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i){
                                    case 0:
                                    {
                                        Intent intent =  new Intent(GroupActivity.this, ActivityLANConfig.class);
                                        intent.putExtra("devType", IotDevice.TYPE_WIFI);
                                        intent.putExtra("gid", gid);
                                        startActivity(intent);
                                    }
                                        break;
                                    case 1:
                                    {
                                        Intent intent =  new Intent(GroupActivity.this, ActivityLANConfig.class);
                                        intent.putExtra("devType", IotDevice.TYPE_LAN);
                                        intent.putExtra("gid", gid);
                                        startActivity(intent);
                                    }
                                    break;
                                    case 2:
                                    {
                                        Intent intent = new Intent(GroupActivity.this, ActivityEditIotDevice.class);
                                        // Builds an identifier by joining the group id and the
                                        // current time in seconds as text, e.g. gid 12 at second
                                        // 1000 gives "121000".
                                        intent.putExtra("mac", String.valueOf(group.gid) + System.currentTimeMillis()/1000);
                                        intent.putExtra("gid", group.gid);
                                        intent.putExtra("type", IotDevice.TYPE_RTSP_IPC);
                                        startActivity(intent);
                                        needRefresh = true;
                                    }
                                    break;
                                    case 3:
                                    {
                                        // The scanner opens only once the camera permission is
                                        // granted; denial does nothing further here. Its result
                                        // comes back in onActivityResult under
                                        // REQUEST_CODE_QRCODE.
                                        ExplainPermissionsUtil.requestPermission(GroupActivity.this, ExplainPermissionsUtil.Intercept.MEDIUM, granted -> {
                                            if (granted) {
                                                Intent scanner = new Intent(GroupActivity.this, CaptureActivity.class);
                                                // 打开二维码扫描，识别设备
                                                startActivityForResult(scanner, REQUEST_CODE_QRCODE);
                                            }
                                        }, new ExplainBean("摄像头","使用摄像头扫描设备二维码，以识别要添加的设备","android.permission.CAMERA"));
                                    }
                                    break;
                                }
                                }
                        }).show();
    }
    /**
     * Takes a View so it can serve as a click handler; the options menu calls it with null. Only
     * the owner may delete, and only while the group has no devices; the confirmation dialog can
     * be left only through its buttons.
     */
    public void onDeleteClick(View v){
        if(group == null){
            return;
        }
        if(group.auth != PermissionDef.OWNER){
            showMsg("您无权删除该分组，请联系管理员！");
            return;
        }
        if(group.iotDeviceList == null || group.iotDeviceList.size() == 0){
            new AlertDialog.Builder(this)
                .setTitle("删除分组")
                .setMessage("请确认是否要删除此分组")
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        doDelete();
                    }
                })
                .setCancelable(false)
                .show();
        }
        else{
            Snackbar.make(rv, R.string.error_delete_none_empty_group, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * On success the group is removed from the cache, the change is applied and the screen closes.
     * Network errors, unsuccessful responses and null responses only show a message, and the
     * screen stays open.
     */
    private void doDelete(){
        progressDialog.show();
        HttpApiInstance.api.deleteGroup(group).observe(this, new Observer<ApiResponse<EmptyDataBean>>() {
            @Override
            public void onChanged(ApiResponse<EmptyDataBean> emptyDataBeanApiResponse) {
                progressDialog.hide();
                if(emptyDataBeanApiResponse != null){
                    if(emptyDataBeanApiResponse.hasNetworkError()){
                        Snackbar.make(rv, "网络异常，请稍候重试！", Snackbar.LENGTH_SHORT).show();
                    }
                    else{
                        if(emptyDataBeanApiResponse.isSuccessful()){
                            DataCache.getInstance().removeGroup(group);
                            DataCache.getInstance().applayChanges();
                            finish();
                        }
                        else{
                            Snackbar.make(rv, "服务异常，请稍候重试！", Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }
                else{
                    Snackbar.make(rv, "服务异常，请稍候重试！", Snackbar.LENGTH_SHORT).show();
                }


            }
        });
    }
    /**
     * Opens the group editor in update mode; no permission check here, since the menu item that
     * calls it already required EDIT.
     */
    public void onEditClick(View v){
        if(group == null){
            return;
        }
        Intent intent = new Intent(this, ActivityEditGroup.class);
        intent.putExtra("is_update", true);
        intent.putExtra("gid", group.gid);
        startActivity(intent);
    }
    /**
     * Managing access is limited to the owner; the group name is passed along for the next screen.
     */
    public void onEnterAuthClick(View v){
        if(group == null){
            return;
        }
        if(group.auth != PermissionDef.OWNER){
            Snackbar.make(rv, "您无权限，请联系分组管理员。", Snackbar.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, AuthActivity.class);
        intent.putExtra("gid", group.gid);
        intent.putExtra("group_name", group.name);
        startActivity(intent);
    }
    /**
     * Requires the EDIT bit, like the options menu, and dereferences group without a null check.
     */
    public void onManageTriggerClick(View v){
        if((group.auth & PermissionDef.EDIT) == 0){
            Snackbar.make(rv, "您无权限修改该组，请联系分组管理员。", Snackbar.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, TriggerListActivity.class);
        intent.putExtra("gid", this.gid);
        intent.putExtra("group_name", this.group.name);
        startActivity(intent);
    }
    /**
     * This handler and the next two check no permission and pass the activity's gid together with
     * the cached group's name.
     */
    public void onManageTaskClick(View v){
        Intent intent = new Intent(this, TaskListActivity.class);
        intent.putExtra("gid", this.gid);
        intent.putExtra("group_name", this.group.name);
        startActivity(intent);
    }
    public void onManageIpcAccountClick(View v){
        Intent intent = new Intent(this, CameraPlatformActivity.class);
        intent.putExtra("gid", this.gid);
        intent.putExtra("group_name", this.group.name);
        startActivity(intent);
    }
    public void onSceneClick(View v){
        Intent intent = new Intent(this, ActivitySceneList.class);
        intent.putExtra("gid", this.gid);
        intent.putExtra("group_name", this.group.name);
        startActivity(intent);
    }

    /**
     * Row holder that keeps the bound device so a click knows which one to open. The icon is
     * forced visible because the shared row layout is used here with an icon.
     */
    private class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView tvName;
        private ImageView icon;
        private IotDevice device;

        public DeviceViewHolder(View itemView){
            super(itemView);
            this.tvName = (TextView)itemView.findViewById(R.id.name);
            icon = (ImageView)itemView.findViewById(R.id.icon);
            icon.setVisibility(View.VISIBLE);
            itemView.setOnClickListener(this);
        }

        public void setData(IotDevice item){
            this.device = item;
            // Falls back to the MAC when the device has no name. Both camera types get the camera
            // icon, and every other type gets the generic control icon.
            tvName.setText(TextUtils.isEmpty(item.name) ? item.mac : item.name);
            if(item.type == IotDevice.TYPE_EZVIZ_IPC || item.type == IotDevice.TYPE_RTSP_IPC){
                icon.setImageResource(R.drawable.ipc_blue);
            }
            else{
                icon.setImageResource(R.drawable.control_device);
            }
        }

        @Override
        public void onClick(View v){
            // Opens the editor for this device with its MAC and type and marks the list for a
            // fetch on return, since the device may be changed or removed there.
            Intent intent = new Intent(v.getContext(), ActivityEditIotDevice.class);
            intent.putExtra("mac", device.mac);
            intent.putExtra("gid", group.gid);
            intent.putExtra("type", device.type);
            startActivity(intent);
            needRefresh = true;
        }
    }

    /**
     * Holds no list of its own; every bind and count reads the group field, which is replaced on
     * each resume, so notifyDataSetChanged alone is enough to show new data.
     */
    private class DeviceListAdapter extends RecyclerView.Adapter{

        public DeviceListAdapter(){

        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.name_item_layout, parent, false);
            return new DeviceViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
            ((DeviceViewHolder)holder).setData(group.iotDeviceList.get(position));
        }

        @Override
        public int getItemCount(){
            // A null device list counts as empty, so the rows never bind against it.
            return group.iotDeviceList == null ? 0 : group.iotDeviceList.size();
        }
    }


}
