/*
 * Provides the screen that sends a network setup command to a device on the local network, and can
 * first find that device by UDP broadcast. onCreate reads the device's MAC, name, type and group
 * from the intent and prefills the gateway and mask from the Wi-Fi DHCP data. onDevScan repeats a
 * one-byte broadcast five times, collecting replies in searchDevHandler, then fills in the MAC and
 * IP from the chosen reply. onLanConfig checks the input, builds the command off the main thread,
 * and rebroadcasts it up to ten times until an acknowledgement packet reaches searchDevHandler. A
 * new device is then saved to the server through doAddDevice; for an existing device the screen
 * just confirms and closes.
 */
package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.galbevo.iot.R;
import com.galbevo.iot.communication.command.LANConfigCommand;
import com.galbevo.iot.connectivity.MiscTools;
import com.galbevo.iot.connectivity.UDPHelper;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.PermissionDef;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.espressif.iot.esptouch.ux.EsptouchActivity;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class ActivityLANConfig extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private EditText
            mEditName,
            mEditGateway,
            mEditMask,
            mEditIP,
            mEditMac;
    private CheckBox mCheckDHCP;
    private WifiManager wifiManager;
    /**
     * Cached DHCP data from the Wi-Fi manager, used to prefill the gateway, mask and IP prefix; it
     * stays null when Wi-Fi was not connected at startup, so onCheckedChanged fetches it then.
     */
    private DhcpInfo dhcpInfo;

    /**
     * Created on the first onLanConfig call; searchDevHandler treats null as "no setup has been
     * started" and ignores acknowledgements.
     */
    private ProgressDialog configProgress;
    String devName;
    String devMac;
    int    devType;
    int    gid;

    /**
     * True when the intent carried no name; it decides whether an acknowledgement adds the device
     * on the server or only closes the screen.
     */
    private boolean isNewDev=false;

    /**
     * Unknown types fall back to the number itself, e.g. a missing devType extra defaults to -1
     * and shows as "-1".
     */
    private String toTypeString(int devType){
        switch (devType) {
            case IotDevice.TYPE_LAN:    return "LAN";
            case IotDevice.TYPE_GPRS:   return "GPRS";
            case IotDevice.TYPE_WIFI:   return "WiFi";
            default:   return String.valueOf(devType);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        setContentView(R.layout.activity_lanconfig);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mEditGateway = findViewById(R.id.edit_gateway);
        mEditMask    = findViewById(R.id.edit_mask);
        mEditIP      = findViewById(R.id.edit_ip);
        mCheckDHCP   = findViewById(R.id.cb_dhcp);
        mEditName    = findViewById(R.id.txt_name);
        mEditMac     = findViewById(R.id.txt_mac);

	devMac       = getIntent().getStringExtra("mac");
        devName      = getIntent().getStringExtra("name");
	// devType and gid are -1 when the caller did not pass them.
	devType      = getIntent().getIntExtra("devType", -1);
        gid          = getIntent().getIntExtra("gid", -1);

        // A new device gets an editable name, but its MAC field is disabled because the MAC comes
        // from a scan result.
        if (TextUtils.isEmpty(devName)){
            isNewDev = true;

	    mEditName.setEnabled(true);
	    mEditMac.setEnabled(false);

            this.setTitle(getString(R.string.new_device_lan_config) + toTypeString(devType));
        } else {
            // An existing device already has a MAC from the intent, so scanning is hidden.
            findViewById(R.id.btnScanDev).setVisibility(View.INVISIBLE);

            this.setTitle("网络配置 - " + toTypeString(devType));

            mEditName.setText(devName);
            ((TextView)findViewById(R.id.txt_mac)).setText(devMac);
        }

        if(devType==IotDevice.TYPE_WIFI) {
            findViewById(R.id.wifiLayout).setVisibility(View.VISIBLE);
        }
        // The listener is attached before the setChecked(false) below, so if the box started
        // checked, unchecking it there runs onCheckedChanged and enables the static fields.
        mCheckDHCP.setOnCheckedChangeListener(this);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Passes the Wi-Fi manager and this handler to the UDP helper and registers the handler,
        // so received packets arrive in searchDevHandler as UDP_MESSAGE_RECEIVED messages.
        UDPHelper.getInstance(wifiManager, searchDevHandler);
        UDPHelper.register(searchDevHandler);

        if(isWifiConnected(this)) {
            dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                mEditGateway.setText(intToIp(dhcpInfo.gateway));
                mEditMask.setText(intToIp(dhcpInfo.netmask));
            }
        } else {
            mCheckDHCP.setChecked(false);
        }
    }

    /**
     * 静态ip设置选项,若checkbox被checked的话,ip等内容无法编辑
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        mEditIP.setEnabled(!b);
        mEditMask.setEnabled(!b);
        mEditGateway.setEnabled(!b);
        if(!b){
            if(dhcpInfo == null){
                final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                dhcpInfo = wifiManager.getDhcpInfo();
            }
            if (dhcpInfo != null) {
                mEditGateway.setText(intToIp(dhcpInfo.gateway));
                mEditMask.setText(intToIp(dhcpInfo.netmask));
                int len = intToIp(dhcpInfo.gateway).lastIndexOf(".");
                mEditIP.setText(intToIp(dhcpInfo.gateway).substring(0,len+1));
                mEditIP.setSelection(mEditIP.getText().length());
                mEditIP.requestFocus();
            }
        }
    }

    /**
     * int转ip地址
     */
    private String intToIp(int i) {
        int  p1 = i & 0xff;
        int  p2 = (i >> 8) & 0xff;
        int  p3 = (i >> 16) & 0xff;
        int  p4 = (i >> 24) & 0xff;

        return p1 + "." + p2 + "." + p3 + "." + p4;
    }

    /**
     * Returns false when there is no active network, when it is not Wi-Fi, or when it is not yet
     * connected.
     */
    public boolean isWifiConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = connMgr.getActiveNetworkInfo();
        return nInfo != null && nInfo.getType() == ConnectivityManager.TYPE_WIFI
                && NetworkInfo.State.CONNECTED==nInfo.getState();
    }

    /**
     * Written on the worker thread in onLanConfig and read by mBroadcastRunnable, which is posted
     * only after the assignment.
     */
    private byte[] configCmd;
    /**
     * Resends configCmd once a second through the IP view's message queue, ten times in all. If no
     * acknowledgement has set doneConfig by then, it resets the counter, hides the progress dialog
     * and reports that no device was found. The acknowledgement branch of searchDevHandler also
     * removes this runnable.
     */
    private Runnable mBroadcastRunnable = new Runnable() {
        @Override
        public void run() {
            if(configTimes < 10) {
                configTimes++;
                UDPHelper.getInstance().broadcast(configCmd);
                mEditIP.postDelayed(this, 1 * 1000);
            }else if(!doneConfig) {
	        configTimes = 0;
                configProgress.hide();
                Snackbar.make(mEditGateway, R.string.lan_config_no_device_found, Snackbar.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Lets only the first acknowledgement act; onLanConfig clears it again for each new attempt.
     */
    private boolean doneConfig=false;
    private int configTimes=0;

    private int searchTimes=0;

    /**
     * 开始局域网配置
     * @param view
     */
    public void onLanConfig(View view) {
        // The dialog cannot be cancelled, so it stays up until a result, a failure or the ten-try
        // limit hides it.
        if(configProgress==null){
            configProgress = new ProgressDialog(this);
	    configProgress.setCancelable(false);
	}
	configProgress.setMessage(getString(R.string.doing_lan_config));

        // Checks run in order Wi-Fi, MAC, name, then the static fields, and the first failure
        // stops with a Snackbar.
        if(!isWifiConnected(this)){
            Snackbar.make(view, "WiFi is not available!",Snackbar.LENGTH_SHORT).show();
            return;
        }

        // For a new device devMac stays null until a scan result is picked, so setup cannot start
        // before a scan.
        if(TextUtils.isEmpty(devMac)){
            Snackbar.make(view, "Invalid MAC",Snackbar.LENGTH_SHORT).show();
            return;
        }

        // The trimmed name is kept in devName because the acknowledgement handler uses it when
        // creating the server record.
        devName = mEditName.getText().toString().trim();
        if(TextUtils.isEmpty(devName)){
            Snackbar.make(view, "Invalid Device Name",Snackbar.LENGTH_SHORT).show();
            return;
        }

        //配置静态IP
        final String ip = mEditIP.getText().toString().trim();
        final String mask = mEditMask.getText().toString().trim();
        final String gateway = mEditGateway.getText().toString().trim();

        //未勾选dhcp时 校验静态IP
        if(!mCheckDHCP.isChecked()){
            if(!MiscTools.isIPAddress(ip)){
                Snackbar.make(view, "Invalid IP",Snackbar.LENGTH_SHORT).show();
                return;
            }
            if(!MiscTools.isIPAddress(mask)){
                Snackbar.make(view, "Invalid net mask",Snackbar.LENGTH_SHORT).show();
                return;
            }
            if(!MiscTools.isIPAddress(gateway)){
                Snackbar.make(view, "Invalid gateway",Snackbar.LENGTH_SHORT).show();
                return;
            }
        }

	// Resetting both values lets a repeated tap start a fresh cycle of ten broadcasts.
	configProgress.show();
        doneConfig=false;
        configTimes=0;

	// InetAddress.getByName may do a DNS lookup, which Android does not allow on the main thread,
	// so the command is built on a worker thread.
	new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The host comes from the iot.broker.host system property, with a fixed name
                    // as the default; its raw address bytes and port 1883 go into the command.
                    InetAddress mqttIp = InetAddress.getByName(System.getProperty("iot.broker.host", "api.iotcloud.example"));
                    configCmd = LANConfigCommand.build(devMac, mCheckDHCP.isChecked(), ip, mask, gateway, mqttIp.getAddress(), 1883);
	            // Broadcasting moves back to the main thread, where mBroadcastRunnable touches
	            // views.
	            mEditIP.post(mBroadcastRunnable);
                } catch (UnknownHostException e) {
                    e.printStackTrace();

                    // A lookup failure hides the progress dialog and shows a message on the main
                    // thread, and no broadcast is started.
                    mEditIP.post(new Runnable() {
                        @Override
                        public void run() {
                            configProgress.hide();
                            Snackbar.make(ActivityLANConfig.this.mEditGateway, "网络异常，请稍候重试！", Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
	}).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering and removing the pending broadcast and scan stops replies and timer posts
        // from reaching views after destroy.
        UDPHelper.deRegister(searchDevHandler);

        mEditIP.removeCallbacks(mBroadcastRunnable);
        searchDevHandler.removeCallbacks(searchDevRunnable);
        if (configProgress != null) {
            configProgress.dismiss();
        }
    }

    private ProgressDialog progressDialog;
    /**
     * Maps each discovered MAC to the first reply packet that announced it; the packet's sender
     * address fills the IP field. onDevScan clears it for every scan.
     */
    private Map<String, DatagramPacket> devMacMap = new HashMap<String, DatagramPacket>();

    /**
     * Starts a separate activity without waiting for a result.
     */
    public void onWifiConnClick(View view){
        Intent intent = new Intent(this, EsptouchActivity.class);
        startActivity(intent);
    }

    /**
     * Observes the add request with this activity as lifecycle owner. The progress dialog is
     * hidden first, then one of four dialogs shows: a service error for a null response, success
     * (which finishes the screen when confirmed), the already-exists message for result 1003, or a
     * general failure.
     */
    private void doAddDevice(final IotDevice device){
        HttpApiInstance.api.addDevice(device).observe(this, new Observer<ApiResponse<IotDevice>>() {
            @Override
            public void onChanged(ApiResponse<IotDevice> iotDeviceApiResponse) {
                configProgress.hide();

                if(iotDeviceApiResponse == null){
                    new AlertDialog.Builder(ActivityLANConfig.this)
                        .setTitle("提示")
                        .setMessage("服务异常，请稍候重试")
                        .setPositiveButton("确定",null)
                        .setCancelable(false)
                        .show();
                    return;
                }

                if(iotDeviceApiResponse.isSuccessful()){
                    // The returned device is marked as owned before it goes into DataCache, and
                    // applayChanges is called after the add.
                    iotDeviceApiResponse.data.auth=PermissionDef.OWNER;
                    DataCache.getInstance().onAddDevice(iotDeviceApiResponse.data);
                    DataCache.getInstance().applayChanges();

                    new AlertDialog.Builder(ActivityLANConfig.this)
                            .setTitle("提示")
                            .setMessage(R.string.device_add_sucess)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .show();
                    return;
                }

                // 1003: 设备已存在
                if(iotDeviceApiResponse.result == 1003){
                    new AlertDialog.Builder(ActivityLANConfig.this)
                            .setTitle("提示")
                            .setMessage(R.string.error_device_already_exist)
                            .setPositiveButton("确定",null)
                            .setCancelable(false)
                            .show();
                    return;
                }
                new AlertDialog.Builder(ActivityLANConfig.this)
                        .setTitle("提示")
                        .setMessage(R.string.error_add_device)
                        .setPositiveButton("确定",null)
                        .setCancelable(false)
                        .show();
                return;
            }
        });

    }


    /**
     * Sorts incoming packets by their leading bytes: replies to the scan broadcast, and
     * acknowledgements of the setup command.
     */
    private Handler searchDevHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UDPHelper.UDP_MESSAGE_RECEIVED) {
                //根据broadcast 自动填写ip和mac
                DatagramPacket packet = (DatagramPacket) msg.obj;
                byte[] bw = packet.getData();
                //过滤掉非法MAC(厂家名错误)
                if (bw != null && bw.length >= 8 && bw[0] == (byte)0 && bw[1] == (byte)1) {
                    // The MAC is built from byte 7 followed by bytes 2 to 6, each as two
                    // upper-case hex digits; bytes 0,1,0x11,0x22,0x33,0x44,0x55,0xAB give
                    // "AB1122334455".
                    String mac = String.format("%02X", bw[7])+String.format("%02X", bw[2])+
                            String.format("%02X", bw[3])+String.format("%02X", bw[4])+
                            String.format("%02X", bw[5]) +String.format("%02X", bw[6]);
                    //已经绑定的设备，使用APP时不能进行配置
                    if(!DataCache.getInstance().hasDeviceMac(mac)){
                        // Repeated scan broadcasts bring repeated replies; only the first packet
                        // per MAC is kept.
                        if(!devMacMap.containsKey(mac)){
                            devMacMap.put(mac, packet);
                        }
                    }
                } else if (bw != null && bw.length >= 4
                        && bw[0] == (byte) 0x55 && bw[1] == (byte) 0xAA && bw[2] == (byte) 0xAA && bw[3] == (byte) 0x55) {
                    // Only the first acknowledgement of a started configuration counts.
                    if (doneConfig || configProgress == null)
                        return;
                    // Set before anything else so later acknowledgements are ignored, and the
                    // pending resend is cancelled.
                    doneConfig = true;
                    mEditIP.removeCallbacks(mBroadcastRunnable);
                    // The progress dialog stays up with a new message while the server request
                    // runs; doAddDevice hides it.
                    if(isNewDev){
                        //如果是从新建界面进来的 保存设备到服务器
                        configProgress.setMessage(getString(R.string.lan_config_success));

                        IotDevice device = new IotDevice();
                        device.name=devName;
                        device.auth=PermissionDef.OWNER;
                        device.mac=devMac;
                        device.type=devType;
                        device.gid=gid;
                        device.uid= UserSession.getInstance().getUid();

                        doAddDevice(device);

                    }else{
                        // An existing device needs no server call, so the screen confirms and
                        // closes once OK is tapped.
                        configProgress.hide();
                        //弹出对话框 配置成功
                        new AlertDialog.Builder(ActivityLANConfig.this)
                                .setTitle("提示")
                                .setMessage("配置成功")
                                .setCancelable(false)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            }
        }
    };

    /**
     * Sends a one-byte broadcast five times, one second apart, on searchDevHandler, then ends the
     * scan. No replies gives a Snackbar, one reply fills the fields at once, and several show a
     * list to choose from. A choice sets the MAC field, the IP field from the reply's sender, and
     * devMac, which onLanConfig needs.
     */
    private Runnable searchDevRunnable = new Runnable() {
        @Override
        public void run() {
            if (searchTimes < 5) {
                searchTimes++;
                UDPHelper.getInstance(wifiManager, searchDevHandler).broadcast(new byte[]{0x00});
                searchDevHandler.postDelayed(this, 1 * 1000);
            } else {
                // progressDialog is non-null here because onDevScan creates it before posting this
                // runnable.
                progressDialog.hide();

                int sz=devMacMap.size();
                if(sz>0){
                    final String[] macs = new String[sz];
                    // The list order follows the HashMap key order, which is not the order replies
                    // arrived.
                    devMacMap.keySet().toArray(macs);

                    if(sz>1){
                        new AlertDialog.Builder(ActivityLANConfig.this)
                                .setTitle(R.string.select_device)
                                .setItems(macs, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        mEditMac.setText(macs[i]);

                                        DatagramPacket dp = devMacMap.get(macs[i]);
                                        InetAddress ia = dp.getAddress();

                                        mEditIP.setText(ia.getHostAddress());
                                        devMac = macs[i];
                                    }
                                })
                                .show();
                    }else{
                        mEditMac.setText(macs[0]);

                        DatagramPacket dp = devMacMap.get(macs[0]);
                        InetAddress ia = dp.getAddress();

                        mEditIP.setText(ia.getHostAddress());
                        devMac = macs[0];
                    }
                } else {
                    Snackbar.make(mEditGateway, R.string.error_scan_no_device, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    };

    public void onDevScan(View view) {
        if(progressDialog==null) {
            progressDialog = new ProgressDialog(ActivityLANConfig.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.device_scaning));
        }
        progressDialog.show();

        // Clearing the map and counter before posting makes each scan start with no results and
        // five fresh broadcasts.
        devMacMap.clear();
        searchTimes = 0;
        searchDevHandler.post(searchDevRunnable);
    }

}
