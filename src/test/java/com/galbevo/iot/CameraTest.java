/*
 * Robolectric tests of the camera screens: a stream-camera panel on the home screen, a standalone
 * player reached after token renewal, adding a cloud camera through a platform account, and
 * adding, viewing and deleting such accounts. Each test seeds group 5 in DataCache and the fake
 * cloud's answers through the helpers here. It then drives activities by clicks, menu items and
 * dialogs, and checks the requests the fake cloud recorded, the activities started and the cached
 * state. JUnit runs the base class's reset before setUp, so each test starts signed in as user 7,
 * with cleared handlers, default camera settings and a freshly bound MQTT service, which tearDown
 * closes again.
 */
package com.galbevo.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitor.sdk.rtsp.RtspPreview;
import com.galbevo.iot.data.AppSettings;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.model.CameraPlaformAccount;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.galbevo.iot.push.MqttServiceManager;
import com.galbevo.iot.ux.ActivityEditIotDevice;
import com.galbevo.iot.ux.CameraAccountEditActivity;
import com.galbevo.iot.ux.CameraPlatformActivity;
import com.galbevo.iot.ux.MainActivity;
import com.google.gson.JsonObject;
import com.videogo.EzvizApplication;
import com.videogo.devicemgt.EZDeviceSettingActivity;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.ui.realplay.EZRealPlayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;

/** Jobs 14, 23 and 25: the home camera panel and player, cloud cameras, camera accounts. */
public class CameraTest extends AppTestBase {

    /**
     * 3,600,000 ms; as a long it keeps products such as 7 * 24 * HOUR (604,800,000 ms, a week) in
     * long arithmetic, and HOUR / 2 gives 1,800,000 ms.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Runs after AppTestBase.resetFakeCloud, which has just cleared the session, so the sign-in
     * here is the only one a test sees.
     */
    @Before
    public void setUp() {
        signIn();
        // As the splash screen does on every start.
        EzvizApplication.initSDK();
        // AppSettings keeps its first preferences for the whole run: start from the defaults.
        AppSettings.setCameraStandalone(false);
        // Group 5, the group every helper here builds, starts with its home panel hidden and
        // camera index 0; the home panel test relies on both.
        AppSettings.setHomeCameraDisplay(5, false);
        AppSettings.setDefaultCameraIndex(5, 0);
        // The host's part: the user grants what the camera menu asks for.
        Application app = RuntimeEnvironment.getApplication();
        // With both held, a request for them made through ExplainPermissionsUtil calls back at
        // once with no dialog, leaving ShadowDialog.getLatestDialog to the dialogs a test means to
        // press.
        shadowOf(app).grantPermissions(
                "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE");
        // and binding the home screen to Paho's MqttService
        MqttServiceManager.close();
        // The manager was closed just above so nothing of an earlier test's client remains;
        // bindMqttService then stores a new client id and binds the service anew.
        bindMqttService();
    }

    @After
    public void tearDown() {
        // Pairs with the close in setUp, so no MQTT client of this test carries into the next.
        MqttServiceManager.close();
    }

    /**
     * Builds a device in group 5 tied to platform account 3, the id account() gives; stream tests
     * pass type 101 with an rtsp uri, cloud-camera tests type 100 with a null uri and the serial
     * as mac.
     */
    private static IotDevice camera(int id, String mac, String name, int type, String uri) {
        IotDevice d = new IotDevice();
        d.id = id;
        d.mac = mac;
        d.name = name;
        d.type = type;
        d.uri = uri;
        d.gid = 5;
        d.appAccount = 3;
        return d;
    }

    /**
     * Makes this the cache's only group, selects it, and answers /api/v1/load with the same group,
     * so a reload leaves the cache as seeded; uid 7 matches the user signIn creates.
     */
    private static HardwareGroup group(IotDevice... devices) {
        HardwareGroup g = new HardwareGroup();
        g.gid = 5;
        g.name = "客厅";
        g.auth = 65535;
        g.uid = 7;
        g.iotDeviceList = new ArrayList<>(Arrays.asList(devices));
        g.hardwareList = new ArrayList<>();
        DataCache.getInstance().setGroupList(new ArrayList<>(Collections.singletonList(g)));
        DataCache.getInstance().setSelectedGid(5);
        answer("/api/v1/load", Collections.singletonList(g));
        return g;
    }

    /**
     * The tests pass now - 1 for an expired token, now + 24 h for one still valid, and 0 where the
     * account is only listed or returned; token "at.old" shows up in a device add only when no
     * renewal happened.
     */
    private static CameraPlaformAccount account(long expire) {
        CameraPlaformAccount a = new CameraPlaformAccount();
        a.id = 3;
        a.gid = 5;
        a.alias = "家里";
        a.appkey = "key1";
        a.secret = "sec1";
        a.token = "at.old";
        a.expire = expire;
        return a;
    }

    /** The camera platform's answer to a token request. */
    private static void platformToken(String token) {
        // Answers the platform's token path with code "200" and an expireTime a week ahead of now
        // in ms, e.g. platformToken("at.new") yields accessToken "at.new"; unlike json() it sets
        // no Content-Type header.
        onPath("/api/lapp/token/get", s -> new MockResponse().setBody("{\"code\":\"200\",\"msg\":\"操作成功\","
                + "\"data\":{\"accessToken\":\"" + token + "\",\"expireTime\":"
                + (System.currentTimeMillis() + 7 * 24 * HOUR) + "}}"));
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible; idling afterwards
        // runs what those steps posted to the main looper.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static Intent intent(Class<?> cls) {
        // Every screen here is opened for group 5 through the "gid" extra.
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("gid", 5);
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails when no dialog was made or the latest one was dismissed, so a missing dialog is
        // reported here rather than at its button.
        assertTrue("no dialog", d != null && d.isShowing());
        return d;
    }

    /** Presses the positive button of the latest dialog (support or platform). */
    private static void confirm() {
        // Support and framework AlertDialog are unrelated classes, so the button is taken from
        // whichever type the latest dialog is; another Dialog type fails the cast.
        Dialog d = dialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void pickItem(int pos) {
        ListView lv = ((AlertDialog) dialog()).getListView();
        // The row view comes from the dialog's adapter and the position doubles as the item id,
        // e.g. pickItem(1) clicks the second row as position 1, id 1; only a support AlertDialog
        // list is handled.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        ShadowLooper.idleMainLooper();
    }

    private static Intent awaitStarted(Activity a) {
        // Idles the main looper until a start is recorded, for up to 10 s, then takes that start
        // off the queue so a later call sees the next one.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String streamUrl(Activity a) throws Exception {
        // Reads the private url field of the layout's RtspPreview by reflection: the stream the
        // panel was given.
        Field url = RtspPreview.class.getDeclaredField("url");
        url.setAccessible(true);
        return (String) url.get(a.findViewById(R.id.realplay_rtsp_preview));
    }

    // ---- job 14: the panel on the home screen ----

    @Test
    public void homePanelPlaysSwitchesAndRemembersStreamCamera() throws Exception {
        // Two stream cameras at indices 0 and 1 of group 5.
        group(camera(1, "rtsp-1", "门口", 101, "rtsp://127.0.0.1:8554/door"),
                camera(2, "rtsp-2", "车库", 101, "rtsp://127.0.0.1:8554/garage"));
        MainActivity main = start(MainActivity.class, new Intent());
        awaitSent("/api/v1/load");
        View panel = main.findViewById(R.id.realplay_play_rl);
        // Hidden because setUp turned the panel of group 5 off.
        assertEquals(View.GONE, panel.getVisibility());

        // The menu item shows the panel at camera index 0, set in setUp, so the first camera and
        // its uri appear.
        shadowOf(main).clickMenuItem(R.id.action_ipc);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("门口", text(main, R.id.realplay_camera_name));
        assertEquals("rtsp://127.0.0.1:8554/door", streamUrl(main));

        click(main, R.id.realplay_switch_btn);
        // Picking row 1 switches to the second camera and saves index 1 for group 5.
        pickItem(1);
        assertEquals("车库", text(main, R.id.realplay_camera_name));
        assertEquals("rtsp://127.0.0.1:8554/garage", streamUrl(main));
        assertEquals(1, AppSettings.getDefaultCameraIndex(5));

        // The next home screen shows the panel with the chosen camera at once.
        MainActivity next = start(MainActivity.class, new Intent());
        // A new MainActivity reads the saved display flag and index 1 at creation, so it shows the
        // second camera without a menu click.
        assertEquals(View.VISIBLE, next.findViewById(R.id.realplay_play_rl).getVisibility());
        assertEquals("车库", text(next, R.id.realplay_camera_name));
        assertEquals("rtsp://127.0.0.1:8554/garage", streamUrl(next));
    }

    // ---- job 14: standalone player ----

    @Test
    public void standaloneRenewsTokenAndOpensPlayerWithCamera() {
        // In standalone mode the camera menu opens a separate player instead of the panel, as the
        // rest of this test checks.
        AppSettings.setCameraStandalone(true);
        group(camera(1, "C12345678", "大门", 100, null));
        // Expires half an hour from now (HOUR / 2 = 1,800,000 ms), inside the hour the test
        // expects to trigger renewal.
        EzvizAccessTokenInfoJson serverToken = new EzvizAccessTokenInfoJson("key1", "sec1", "at.old",
                System.currentTimeMillis() + HOUR / 2);
        answer("/api/v1/camera/platform/get_token", serverToken);
        platformToken("at.new");
        answer("/api/v1/camera/platform/update_token", null);
        MainActivity main = start(MainActivity.class, new Intent());
        awaitSent("/api/v1/load");

        shadowOf(main).clickMenuItem(R.id.action_ipc);
        // The token request names account 3, the appAccount that camera() set on the device.
        assertEquals(3, awaitSent("/api/v1/camera/platform/get_token").json().get("accountId").getAsInt());
        // Under an hour left: renewed at the platform with the account's key, and reported.
        assertEquals("appKey=key1&appSecret=sec1", awaitSent("/api/lapp/token/get").body);
        // The renewed token is reported back with the account's app key as appid.
        JsonObject update = awaitSent("/api/v1/camera/platform/update_token").json();
        assertEquals("key1", update.get("appid").getAsString());
        assertEquals("at.new", update.get("token").getAsString());

        // The player starts only after the token steps above; its camera info carries the device's
        // mac as serial.
        Intent player = awaitStarted(main);
        assertEquals(EZRealPlayActivity.class.getName(), player.getComponent().getClassName());
        EZCameraInfo cameraInfo = player.getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
        assertEquals("C12345678", cameraInfo.getDeviceSerial());
    }

    /** The server's token reply, in its JSON names. */
    private static class EzvizAccessTokenInfoJson {
        /**
         * Gson serialises fields under their own names, so these four names are the JSON keys of
         * the server's token reply.
         */
        final String appid;
        final String secret;
        final String token;
        final long expire;

        EzvizAccessTokenInfoJson(String appid, String secret, String token, long expire) {
            this.appid = appid;
            this.secret = secret;
            this.token = token;
            this.expire = expire;
        }
    }

    // ---- job 23: a camera of the cloud platform ----

    @Test
    public void cloudCameraIsAddedThroughAccountTokenAndDeviceAdd() {
        AppSettings.setCameraStandalone(true);
        group();
        MainActivity home = start(MainActivity.class, new Intent());
        awaitSent("/api/v1/load");
        // awaitStarted(home) at the end takes the earliest recorded start, so that check sees the
        // player only if this click starts nothing.
        shadowOf(home).clickMenuItem(R.id.action_ipc);   // no camera yet
        // now - 1 makes the token already expired when the add runs.
        answer("/api/v1/camera/platform/list_account",
                Collections.singletonList(account(System.currentTimeMillis() - 1)));
        platformToken("at.new");
        answer("/api/v1/camera/platform/update_token", null);
        onPath("/api/lapp/device/add", s -> new MockResponse().setBody("{\"code\":\"200\",\"msg\":\"操作成功\"}"));
        // The server's device add returns camera 11 with the new serial.
        answer("/api/v1/device/add", camera(11, "C87654321", "门口摄像机", 100, null));
        ActivityEditIotDevice edit = start(ActivityEditIotDevice.class, intent(ActivityEditIotDevice.class)
                .putExtra("mac", "C87654321").putExtra("type", 100).putExtra("model", "CS-C6")
                .putExtra("verify_code", "ABCDEF"));
        ((TextView) edit.findViewById(R.id.edit_name)).setText("门口摄像机");

        // Without an account the form stops before any request to the platform.
        click(edit, R.id.btn_ok);   // no account chosen yet: refused
        assertTrue(sentTo("/api/lapp/token/get").isEmpty());

        click(edit, R.id.ll_ipc_account);
        // Opening the account picker loads the accounts of group 5, taken from the intent's gid.
        assertEquals(5, awaitSent("/api/v1/camera/platform/list_account").json().get("gid").getAsInt());
        // Row 0 is the only account, id 3, whose alias then shows on the form.
        pickItem(0);
        assertEquals("家里", text(edit, R.id.txt_ipc_account));

        click(edit, R.id.btn_ok);
        // The account's token has expired: a new one first, then the platform's device add.
        assertEquals("appKey=key1&appSecret=sec1", awaitSent("/api/lapp/token/get").body);
        // Sent as a form body with the renewed token, and the verify_code extra as validateCode.
        assertEquals("accessToken=at.new&deviceSerial=C87654321&validateCode=ABCDEF",
                awaitSent("/api/lapp/device/add").body);
        assertEquals("key1", awaitSent("/api/v1/camera/platform/update_token").json().get("appid").getAsString());
        JsonObject added = awaitSent("/api/v1/device/add").json();
        assertEquals("C87654321", added.get("mac").getAsString());
        assertEquals(100, added.get("type").getAsInt());
        // appAccount 3 links the new device to the account picked above.
        assertEquals(3, added.get("appAccount").getAsInt());
        assertEquals("门口摄像机", added.get("name").getAsString());
        // On success the edit screen finishes and the cache of group 5 holds the new device.
        assertTrue(edit.isFinishing());
        assertNotNull(DataCache.getInstance().getHardwareGroup(5).getDevice("C87654321"));

        // The home screen, not reloaded since: its camera menu plays the new camera.
        shadowOf(home).clickMenuItem(R.id.action_ipc);
        // The player's serial can only come from the cached group that the add updated.
        Intent player = awaitStarted(home);
        assertEquals("C87654321", ((EZCameraInfo) player.getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO")).getDeviceSerial());
    }

    @Test
    public void offlineCloudCameraOpensWifiSetupAndSavedOneOpensSettings() {
        // setCameraStandalone is not called, so the setUp default false holds; the group already
        // holds C12345678 for the second half.
        group(camera(1, "C12345678", "大门", 100, null));
        answer("/api/v1/camera/platform/list_account",
                Collections.singletonList(account(System.currentTimeMillis() + 24 * HOUR)));
        // The platform refuses the device add with a failure code, the offline case of this test.
        onPath("/api/lapp/device/add", s -> new MockResponse().setBody("{\"code\":\"20007\",\"msg\":\"设备不在线\"}"));
        ActivityEditIotDevice edit = start(ActivityEditIotDevice.class, intent(ActivityEditIotDevice.class)
                .putExtra("mac", "C87654321").putExtra("type", 100).putExtra("model", "CS-C6")
                .putExtra("verify_code", "ABCDEF"));
        ((TextView) edit.findViewById(R.id.edit_name)).setText("门口摄像机");
        click(edit, R.id.ll_ipc_account);
        awaitSent("/api/v1/camera/platform/list_account");
        pickItem(0);
        click(edit, R.id.btn_ok);
        // A token still valid for a day is used as it is.
        assertEquals("accessToken=at.old&deviceSerial=C87654321&validateCode=ABCDEF",
                awaitSent("/api/lapp/device/add").body);
        // A refused platform add sends nothing to the server's device add.
        assertTrue(sentTo("/api/v1/device/add").isEmpty());
        // Confirming the dialog shown for the refusal starts the SDK's Wi-Fi setup screen, with
        // the serial and verify code as extras.
        confirm();
        Intent wifi = awaitStarted(edit);
        assertEquals("ezviz.ezopensdkcommon.configwifi.AutoWifiPrepareStepOneActivity",
                wifi.getComponent().getClassName());
        assertEquals("C87654321", wifi.getStringExtra("SerialNo"));
        assertEquals("ABCDEF", wifi.getStringExtra("very_code"));

        // A camera already in the group opens the SDK's settings screen with its device info.
        answer("/api/v1/camera/platform/get_token", new EzvizAccessTokenInfoJson("key1", "sec1", "at.1",
                System.currentTimeMillis() + 24 * HOUR));
        ActivityEditIotDevice saved = start(ActivityEditIotDevice.class, intent(ActivityEditIotDevice.class)
                .putExtra("mac", "C12345678").putExtra("type", 100));
        click(saved, R.id.btn_ipc_settings);
        // The token comes from the server's get_token before the settings screen starts; its
        // device info sits inside a "Bundle" extra, not at the top of the intent.
        awaitSent("/api/v1/camera/platform/get_token");
        Intent settings = awaitStarted(saved);
        assertEquals(EZDeviceSettingActivity.class.getName(), settings.getComponent().getClassName());
        com.videogo.openapi.bean.EZDeviceInfo info = settings.getBundleExtra("Bundle")
                .getParcelable("com.videogo.EXTRA_DEVICE_INFO");
        assertEquals("C12345678", info.getDeviceSerial());
    }

    // ---- job 25: camera accounts ----

    @Test
    public void cameraAccountIsAddedViewedAndDeleted() {
        group();
        // An empty account list shows the empty layout.
        answer("/api/v1/camera/platform/list_account", new ArrayList<>());
        // The controller is kept so the list can be paused and resumed later.
        ActivityController<CameraPlatformActivity> controller = Robolectric.buildActivity(
                CameraPlatformActivity.class, intent(CameraPlatformActivity.class).putExtra("group_name", "客厅")).setup();
        CameraPlatformActivity list = controller.get();
        awaitSent("/api/v1/camera/platform/list_account");
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_empty).getVisibility());

        // The new-account item starts the edit screen without an "account" extra, the add case.
        shadowOf(list).clickMenuItem(R.id.action_new);
        Intent addIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(CameraAccountEditActivity.class.getName(), addIntent.getComponent().getClassName());
        assertFalse(addIntent.hasExtra("account"));
        CameraAccountEditActivity add = start(CameraAccountEditActivity.class, addIntent);
        ((TextView) add.findViewById(R.id.edit_alias)).setText("家里");
        ((TextView) add.findViewById(R.id.edit_appkey)).setText("key1");
        ((TextView) add.findViewById(R.id.edit_appsecret)).setText("sec1");
        platformToken("at.1");
        answer("/api/v1/camera/platform/add_account", account(0));
        // Pressing OK first gets a platform token with the typed key and secret, then sends the
        // account with token at.1 and gid 5.
        click(add, R.id.btn_ok);
        assertEquals("appKey=key1&appSecret=sec1", awaitSent("/api/lapp/token/get").body);
        JsonObject sentAccount = awaitSent("/api/v1/camera/platform/add_account").json();
        assertEquals("家里", sentAccount.get("alias").getAsString());
        assertEquals("key1", sentAccount.get("appid").getAsString());
        assertEquals("at.1", sentAccount.get("token").getAsString());
        assertEquals(5, sentAccount.get("gid").getAsInt());
        assertTrue(add.isFinishing());

        // Back on the list, it reloads and shows the account by its alias.
        answer("/api/v1/camera/platform/list_account", Collections.singletonList(account(0)));
        // pause().resume() makes the list reload; awaitSent counts 2 because the first load went
        // to the same path.
        controller.pause().resume();
        awaitSent("/api/v1/camera/platform/list_account", 2);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        View row = rv.getChildAt(0);
        assertEquals("家里", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Clicking the row starts the view case, with gid 5 in its intent.
        row.performClick();
        Intent viewIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(5, viewIntent.getIntExtra("gid", -1));

        CameraAccountEditActivity view = start(CameraAccountEditActivity.class, viewIntent);
        assertEquals("key1", text(view, R.id.edit_appkey));
        // In the view case the alias field is disabled while the account's key is shown.
        assertFalse(view.findViewById(R.id.edit_alias).isEnabled());
        answer("/api/v1/camera/platform/del_account", null);
        click(view, R.id.btn_delete);
        // Confirms deletion: the server receives id 3, and the screen finishes with RESULT_OK for
        // the list.
        confirm();
        assertEquals(3, awaitSent("/api/v1/camera/platform/del_account").json().get("id").getAsInt());
        assertTrue(view.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
    }
}
