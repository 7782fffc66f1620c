/*
 * Robolectric tests drive the device screens end to end: finding and configuring a LAN device over
 * UDP, adding, renaming and deleting a stream device, opening the device screen from a scanned
 * code, and showing and refreshing a SIM card's status. Before each test, setUp signs in and
 * caches group 5 with one device. Each test then starts screens through GroupsTest's helpers,
 * answers HTTP paths, waits for the matching request and checks its JSON body along with the cache
 * and screen state that follow. LanDevice is a daemon UDP thread that the LAN tests open before
 * scanning and close in finally. It records the probe count and the last config frame for the test
 * thread to read.
 */
package com.galbevo.iot;

import static com.galbevo.iot.GroupsTest.cache;
import static com.galbevo.iot.GroupsTest.device;
import static com.galbevo.iot.GroupsTest.dialog;
import static com.galbevo.iot.GroupsTest.gidIntent;
import static com.galbevo.iot.GroupsTest.group;
import static com.galbevo.iot.GroupsTest.pickItem;
import static com.galbevo.iot.GroupsTest.press;
import static com.galbevo.iot.GroupsTest.shows;
import static com.galbevo.iot.GroupsTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.model.SimCardInfo;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.galbevo.iot.ux.ActivityEditIotDevice;
import com.galbevo.iot.ux.ActivityLANConfig;
import com.galbevo.iot.ux.ActivitySimStatus;
import com.galbevo.iot.ux.GroupActivity;
import com.espressif.iot.esptouch.ux.EsptouchActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Jobs 20 to 22 and 24: LAN device, stream device, QR code, SIM status. */
public class DevicesTest extends AppTestBase {

    @Before
    public void setUp() {
        // Both addresses point the app's LAN broadcast and broker at loopback. LanDevice later
        // overwrites the broadcast value with the address it actually bound, and one test swaps
        // the broker for a host that never resolves.
        System.setProperty("iot.lan.broadcast", "127.0.0.1");
        System.setProperty("iot.broker.host", "127.0.0.1");
        signIn();
        // Group 5, with auth 65535, holds device 1 (MAC AABBCCDDEE01, type 1). The SIM test opens
        // this cached device's page.
        cache(group(5, "客厅", 65535, device(1, "AABBCCDDEE01", "灯控", 1, 5)));
    }

    private static String dialogMessage(AlertDialog d) {
        // Reads the body text of an AlertDialog through the platform's message view id. A dialog
        // built without a message would make this throw a NullPointerException.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Replaces the whole text of an EditText found by id, as if the user had typed it.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** A LAN device on 127.0.0.1 at UDPHelper's port: answers probes with its MAC, acks configs. */
    static class LanDevice extends Thread {
        /**
         * Bound once in the constructor. Closing it from the test ends run, because receive then
         * throws and the loop returns.
         */
        final DatagramSocket socket;
        /**
         * The last 60-byte config frame received. The device thread writes it and the test thread
         * reads it, hence volatile; it stays null until a frame arrives.
         */
        volatile byte[] config;
        /**
         * Counts one-byte zero probes. Only the device thread increments it, so the plain ++ on a
         * volatile has no second writer.
         */
        volatile int probes;

        LanDevice() throws Exception {
            DatagramSocket s;
            try {
                s = new DatagramSocket(new InetSocketAddress("127.0.0.1", 60000));
            } catch (java.net.BindException e) {
                // a stand-in cloud running on this machine holds 127.0.0.1: use another loopback address
                s = new DatagramSocket(new InetSocketAddress("127.0.0.2", 60000));
            }
            socket = s;
            // Points the app's broadcast at whichever loopback address was bound, overriding the
            // value from setUp, so probes reach this socket.
            System.setProperty("iot.lan.broadcast", s.getLocalAddress().getHostAddress());
            // Daemon, so a thread left blocked in receive does not keep the test JVM alive. start
            // runs last, after socket is assigned.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            // One buffer is reused for every packet, which is why each payload is copied out
            // before the next receive.
            byte[] buf = new byte[256];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    // Trims the copy to the received length. Without the copy, config would alias
                    // buf and be overwritten by later packets.
                    byte[] d = Arrays.copyOf(p.getData(), p.getLength());
                    byte[] reply = null;
                    // A single zero byte is treated as a scan probe. Anything else that is not a
                    // 60-byte frame starting 0x55 0xAA gets no reply.
                    if (d.length == 1 && d[0] == 0) {
                        probes++;
                        // vendor 00 01, then MAC bytes 2..6 and the first one in byte 7: AABBCCDDEEFF
                        reply = new byte[]{0, 1, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF, (byte) 0xAA};
                    } else if (d.length == 60 && d[0] == 0x55 && d[1] == (byte) 0xAA) {
                        // Stores the frame before replying, so config is already set by the time
                        // the app sees the ack.
                        config = d;
                        reply = new byte[]{0x55, (byte) 0xAA, (byte) 0xAA, 0x55};
                    }
                    if (reply != null) {
                        // Replies go to the sender's address and port, taken from the received
                        // packet.
                        socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    }
                } catch (Exception e) {
                    // Any failure ends the thread, including the SocketException raised when the
                    // test closes the socket.
                    return;
                }
            }
        }
    }

    // ---- job 20 ----

    @Test
    public void lanDeviceIsFoundConfiguredAndAdded() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The app sees an active, connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 192 | 168 << 8 | 1 << 16 | 1 << 24;
        dhcp.netmask = 255 | 255 << 8 | 255 << 16;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        // Created before the screen, so the broadcast property already names the device's address
        // when the scan starts.
        LanDevice lan = new LanDevice();
        try {
            ActivityLANConfig a = start(ActivityLANConfig.class,
                    gidIntent(ActivityLANConfig.class, 5).putExtra("devType", 1));
            assertEquals("192.168.1.1", text(a, R.id.edit_gateway));

            a.onDevScan(a.findViewById(R.id.btnScanDev));
            for (int i = 0; i < 6; i++) {   // five probes a second apart, then the result
                // Each round gives the device thread real time to answer. It then moves the main
                // looper's clock one second, so the next timed probe or the final result runs.
                idleFor(200);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            assertEquals("AABBCCDDEEFF", text(a, R.id.txt_mac));
            assertEquals(lan.socket.getLocalAddress().getHostAddress(), text(a, R.id.edit_ip));

            type(a, R.id.txt_name, "一楼网关");
            ((CheckBox) a.findViewById(R.id.cb_dhcp)).setChecked(false);
            // With DHCP off, the typed address is checked. Its last part, 300, is above 255, so it
            // is refused and no frame may reach the device.
            type(a, R.id.edit_ip, "192.168.1.300");
            a.onLanConfig(a.findViewById(R.id.btn_lan_config));
            assertTrue(shows(a, "Invalid IP"));
            // Gives a wrongly sent frame time to arrive before asserting that none did.
            idleFor(300);
            assertNull(lan.config);

            ((CheckBox) a.findViewById(R.id.cb_dhcp)).setChecked(true);
            // With DHCP back on, the server is primed to return device 40, so the add succeeds and
            // the cache gains the new MAC.
            IotDevice added = device(40, "AABBCCDDEEFF", "一楼网关", 1, 5);
            answer("/api/v1/device/add", added);
            a.onLanConfig(a.findViewById(R.id.btn_lan_config));
            // The test expects the config frame to have reached the device before the add request
            // goes out, so config is read only after that request is seen.
            Sent s = awaitSent("/api/v1/device/add");
            byte[] frame = lan.config;
            assertEquals("AABBCCDDEEFF", new String(frame, 2, 12));
            assertEquals(1, frame[14]);   // DHCP
            assertArrayEquals(new byte[]{127, 0, 0, 1}, Arrays.copyOfRange(frame, 27, 31));
            assertEquals("AABBCCDDEEFF", s.json().get("mac").getAsString());
            assertEquals("一楼网关", s.json().get("name").getAsString());
            assertEquals(1, s.json().get("type").getAsInt());
            assertEquals(5, s.json().get("gid").getAsInt());
            // This is the same uid 7 that group() gives every fixture group.
            assertEquals(7, s.json().get("uid").getAsInt());

            AlertDialog d = dialog();
            assertEquals(a.getString(R.string.device_add_sucess), dialogMessage(d));
            // Confirming the success dialog finishes the screen, and the new device is then found
            // in group 5 of the cache.
            press(d, DialogInterface.BUTTON_POSITIVE);
            assertTrue(a.isFinishing());
            assertNotNull(DataCache.getInstance().getHardwareGroup(5).getDevice("AABBCCDDEEFF"));

            // a Wi-Fi device also offers the provisioning screen
            ActivityLANConfig wifi = start(ActivityLANConfig.class,
                    gidIntent(ActivityLANConfig.class, 5).putExtra("devType", 3));
            // A type 3 device's Wi-Fi button leads to EsptouchActivity.
            wifi.findViewById(R.id.btn_wifi_conn).performClick();
            assertEquals(EsptouchActivity.class.getName(), GroupsTest.nextStarted(wifi));
        } finally {
            // Closing the socket ends LanDevice's loop even if an assertion failed, so the next
            // test can bind port 60000 again.
            lan.socket.close();
        }
    }

    @Test
    public void unresolvedBrokerEndsConfigAndLeavingEndsScan() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A name under .invalid never resolves, so configuring must end with the network error
        // message and the latest dialog no longer showing.
        System.setProperty("iot.broker.host", "no-such-host.invalid");
        // Name and MAC come from the extras, so config can be tried without a scan and without
        // LanDevice.
        ActivityLANConfig a = start(ActivityLANConfig.class, gidIntent(ActivityLANConfig.class, 5)
                .putExtra("devType", 1).putExtra("name", "灯控").putExtra("mac", "AABBCCDDEE01"));
        a.onLanConfig(a.findViewById(R.id.btn_lan_config));
        waitUntil(() -> shows(a, "网络异常，请稍候重试！"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        LanDevice lan = new LanDevice();
        try {
            // The controller is kept, unlike with start, so the activity can be taken through
            // pause, stop and destroy mid-scan.
            ActivityController<ActivityLANConfig> c = Robolectric.buildActivity(ActivityLANConfig.class,
                    gidIntent(ActivityLANConfig.class, 5).putExtra("devType", 1)).setup();
            c.get().onDevScan(c.get().findViewById(R.id.btnScanDev));
            // Waits for the first probe, proving the scan is running before the screen is left.
            waitUntil(() -> lan.probes == 1);
            c.pause().stop().destroy();
            // Six one-second rounds cover the whole five-probe window. A scan still running after
            // destroy would push the count above 1.
            for (int i = 0; i < 6; i++) {
                idleFor(100);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            assertEquals(1, lan.probes);
        } finally {
            lan.socket.close();
        }
    }

    // ---- job 21 ----

    @Test
    public void streamDeviceIsAddedRenamedAndDeleted() {
        // The device list for group 5 is answered with the cached devices, so loading the page
        // leaves them unchanged.
        answer("/api/v1/get_device", new ArrayList<>(DataCache.getInstance().getHardwareGroup(5).iotDeviceList));
        GroupActivity page = start(GroupActivity.class, gidIntent(GroupActivity.class, 5));
        awaitSent("/api/v1/get_device");
        shadowOf(page).clickMenuItem(R.id.action_new);
        pickItem(dialog(), 2);   // RTSP
        // The app picks the new device's MAC itself and passes it along with type 101. The test
        // reads the MAC back from the intent to find the device later.
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(ActivityEditIotDevice.class.getName(), intent.getComponent().getClassName());
        assertEquals(101, intent.getIntExtra("type", -1));
        String mac = intent.getStringExtra("mac");

        ActivityEditIotDevice add = start(ActivityEditIotDevice.class, intent);
        // A new stream device shows the URI row and no delete button.
        assertEquals(View.VISIBLE, add.findViewById(R.id.ll_dev_uri).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.btn_delete).getVisibility());
        type(add, R.id.edit_name, "门口");
        type(add, R.id.txt_uri, "rtsp://127.0.0.1/live");
        // The server echoes the posted device with id 33, so the cached id proves the cache took
        // the server's copy.
        onPath("/api/v1/device/add", s -> {
            IotDevice d = GSON.fromJson(s.body, IotDevice.class);
            d.id = 33;
            return ok(d);
        });
        add.findViewById(R.id.btn_ok).performClick();
        Sent s = awaitSent("/api/v1/device/add");
        assertEquals(101, s.json().get("type").getAsInt());
        assertEquals("rtsp://127.0.0.1/live", s.json().get("uri").getAsString());
        assertEquals("门口", s.json().get("name").getAsString());
        assertTrue(add.isFinishing());
        IotDevice cached = DataCache.getInstance().getHardwareGroup(5).getDevice(mac);
        assertEquals(33, cached.id);

        // Reopening by MAC and type loads the saved name and URI from the cache. The same intent
        // opens both the edit and the delete screens.
        Intent open = gidIntent(ActivityEditIotDevice.class, 5).putExtra("mac", mac).putExtra("type", 101);
        answer("/api/v1/update_device", null);
        ActivityEditIotDevice edit = start(ActivityEditIotDevice.class, open);
        assertEquals("门口", text(edit, R.id.edit_name));
        assertEquals("rtsp://127.0.0.1/live", text(edit, R.id.txt_uri));
        type(edit, R.id.edit_name, "大门");
        edit.findViewById(R.id.btn_ok).performClick();
        s = awaitSent("/api/v1/update_device");
        assertEquals("大门", s.json().get("name").getAsString());
        // The update carries id 33 from the server's add reply, tying the rename to the cached
        // device.
        assertEquals(33, s.json().get("id").getAsInt());
        AlertDialog d = dialog();
        assertEquals(edit.getString(R.string.tip_device_info_update) + "成功", dialogMessage(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());

        answer("/api/v1/device/delete", null);
        ActivityEditIotDevice del = start(ActivityEditIotDevice.class, open);
        // Delete asks for confirmation first. Only the positive button sends the request with the
        // device's MAC.
        del.findViewById(R.id.btn_delete).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(mac, awaitSent("/api/v1/device/delete").json().get("mac").getAsString());
        // A second dialog reports success, and the device is gone from group 5 of the cache.
        assertTrue(dialogMessage(dialog()).startsWith(del.getString(R.string.device_delete) + "成功"));
        assertNull(DataCache.getInstance().getHardwareGroup(5).getDevice(mac));
    }

    @Test
    public void streamDeviceWithoutNameIsRefused() {
        // A stream device with no name typed: pressing OK must show the empty-name error and send
        // nothing.
        ActivityEditIotDevice add = start(ActivityEditIotDevice.class,
                gidIntent(ActivityEditIotDevice.class, 5).putExtra("mac", "51700000000").putExtra("type", 101));
        add.findViewById(R.id.btn_ok).performClick();
        assertTrue(shows(add, add.getString(R.string.error_empty_device_name)));
        // Leaves time for a request that should not be made, then checks that none was.
        idleFor(100);
        assertTrue(sentTo("/api/v1/device/add").isEmpty());
    }

    // ---- job 22 ----

    @Test
    public void scannedDeviceCodeOpensDeviceScreenFilledIn() {
        // The camera permission is granted up front so that choosing scan starts CaptureActivity
        // for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        answer("/api/v1/get_device", new ArrayList<>());
        GroupActivity page = start(GroupActivity.class, gidIntent(GroupActivity.class, 5));
        awaitSent("/api/v1/get_device");
        shadowOf(page).clickMenuItem(R.id.action_new);
        pickItem(dialog(), 3);   // scan
        ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        // The scan result's data extra is a JSON object with mac, type and model. Feeding it back
        // through the page's result handling must open the device screen with those fields filled
        // in.
        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", "{\"mac\":\"112233445566\",\"type\":1,\"model\":\"GW-4\"}"));
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(ActivityEditIotDevice.class.getName(), open.getComponent().getClassName());
        ActivityEditIotDevice dev = start(ActivityEditIotDevice.class, open);
        assertEquals("112233445566", text(dev, R.id.txt_mac));
        assertEquals("GW-4", text(dev, R.id.txt_model));
        // Type 1 is shown as LAN, and the title is the add-device string, not an edit title.
        assertEquals("LAN", text(dev, R.id.txt_type));
        assertEquals(dev.getString(R.string.device_add), dev.getTitle().toString());
    }

    // ---- job 24 ----

    private static SimCardInfo sim(String state, String usage) {
        // Builds a card with a fixed number, ICCID, package size and expiry. Only the state and
        // usage differ between the first load and the refresh.
        SimCardInfo info = new SimCardInfo();
        info.msisdn = "1064800000001";
        info.iccid = "89860000000000000001";
        info.stateMsg = state;
        info.usage = usage;
        info.totalPackage = "1024MB";
        info.expireTime = "2030-01-01";
        return info;
    }

    @Test
    public void simStatusShowsAndRefreshes() throws Exception {
        // the device page of a device that reports its card opens the SIM screen
        DataCache.getInstance().getHardwareGroup(5).getDevice("AABBCCDDEE01").iccid = "89860000000000000001";
        ActivityEditIotDevice dev = start(ActivityEditIotDevice.class,
                gidIntent(ActivityEditIotDevice.class, 5).putExtra("mac", "AABBCCDDEE01"));
        // The intent handed to ActivitySimStatus is reused unchanged to start that screen below.
        dev.findViewById(R.id.btn_sim_state).performClick();
        Intent open = shadowOf(dev).getNextStartedActivity();
        assertEquals(ActivitySimStatus.class.getName(), open.getComponent().getClassName());

        SimCardInfo card = sim("正常", "10MB");
        card.chargeUrl = "http://127.0.0.1/charge/89860000000000000001";
        // The charge URL is set only on the first card. The QR check below reads it back from the
        // saved image.
        answer("/api/v1/sim/get_info", card);
        ActivitySimStatus a = start(ActivitySimStatus.class, open);
        // The screen queries the card by the ICCID taken from the device, then fills the fields
        // from the reply.
        assertEquals("89860000000000000001", awaitSent("/api/v1/sim/get_info").json().get("iccid").getAsString());
        assertEquals("89860000000000000001", text(a, R.id.txt_iccid));
        assertEquals("正常", text(a, R.id.txt_sim_state));
        // Usage and package are joined as used / total, so 10MB and 1024MB give 10MB / 1024MB.
        assertEquals("10MB / 1024MB", text(a, R.id.txt_sim_usage));
        assertEquals("2030-01-01", text(a, R.id.txt_sim_expire_time));

        // 保存充值二维码 saves the card's charge QR code in the phone's DCIM folder
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // DCIM is created first, so the saved file has a folder to go into under Robolectric's
        // external storage.
        dcim.mkdirs();
        a.findViewById(R.id.btn_sim_charge).performClick();
        // The image file is named after the ICCID, and reading it fails if nothing was saved.
        BufferedImage saved = ImageIO.read(new File(dcim, "SIM_89860000000000000001.jpeg"));
        int w = saved.getWidth(), h = saved.getHeight();
        // The pixels are copied out as ARGB ints and decoded with zxing's QR reader. The decoded
        // text must equal the card's charge URL.
        int[] pixels = saved.getRGB(0, 0, w, h, null, 0, w);
        assertEquals(card.chargeUrl, new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText());

        // The refresh answers with a stopped card whose usage equals the package, so the screen
        // shows 1024MB / 1024MB.
        answer("/api/v1/sim/get_info", sim("停机", "1024MB"));
        a.findViewById(R.id.btn_refresh_sim).performClick();
        // Waits for the second get_info request, the one the refresh button sends.
        awaitSent("/api/v1/sim/get_info", 2);
        assertEquals("停机", text(a, R.id.txt_sim_state));
        assertEquals("1024MB / 1024MB", text(a, R.id.txt_sim_usage));
    }
}
