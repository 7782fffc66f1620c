/*
 * Drives the home screen (MainActivity), the settings, about and account-deletion screens under
 * Robolectric, and checks both what they show and the requests they send to stubbed HTTP paths,
 * along with what they store in AppSettings, DataCache and UserSession. setUp signs in, empties
 * the group cache, resets every display preference the tests touch and stubs /api/v1/load with the
 * two groups built by groups() and hw(). Tests that need live values start an MQTT broker before
 * the activity and publish device data and state to it; tearDown closes the MQTT manager and stops
 * any broker. The helpers tile, row, nav, text, dialogWith and background find item views, drawer
 * views and dialogs and read their contents.
 */
package com.galbevo.iot;

import static com.galbevo.iot.GroupsTest.dialog;
import static com.galbevo.iot.GroupsTest.findText;
import static com.galbevo.iot.GroupsTest.group;
import static com.galbevo.iot.GroupsTest.nextStarted;
import static com.galbevo.iot.GroupsTest.pickItem;
import static com.galbevo.iot.GroupsTest.press;
import static com.galbevo.iot.GroupsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galbevo.iot.data.AppSettings;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.Scene;
import com.galbevo.iot.model.UserNotification;
import com.galbevo.iot.push.MqttServiceManager;
import com.galbevo.iot.ux.AboutActivity;
import com.galbevo.iot.ux.HistoryControlActivity;
import com.galbevo.iot.ux.HistoryDataActivity;
import com.galbevo.iot.ux.HwDataAdapter;
import com.galbevo.iot.ux.ListHwDataAdapter;
import com.galbevo.iot.ux.LoginActivity;
import com.galbevo.iot.ux.MainActivity;
import com.galbevo.iot.ux.SettingsEntryActivity;
import com.galbevo.iot.ux.UserDeleteActivity;
import com.galbevo.iot.ux.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.moquette.broker.Server;

/** Jobs 6 to 13, 15, 41 and 42: the home screen, settings, about and account deletion. */
public class HomeTest extends AppTestBase {

    /**
     * Every hardware built by hw gets this MAC, and so does the 仓库 device. A single publish on a
     * topic ending in it therefore reaches 仓库's hardware and also the 机房 hardware that
     * roomWithHardware adds.
     */
    static final String MAC = "AA0000000001";
    /**
     * Stays null unless a test starts a broker, so tearDown stops one only when it exists.
     */
    private Server broker;

    /**
     * The type picks the kind of tile: 1 for a relay with switch buttons (风机), 2 for a status
     * (门磁), 3 for a value (温度). addr is the key in published data, so {"C1":23.5} sets the
     * hardware at C1 to 23.5.
     */
    static Hardware hw(int id, String name, int type, String addr) {
        Hardware h = new Hardware();
        h.id = id;
        h.name = name;
        h.type = type;
        h.subType = 1;
        h.mac = MAC;
        h.devId = 11;
        h.addr = addr;
        h.icon = "wendu";
        return h;
    }

    /** 仓库 (all rights) with a relay, a status and a value; 机房 (view only) with no hardware. */
    static ArrayList<HardwareGroup> groups() {
        HardwareGroup store = group(1, "仓库", 7, GroupsTest.device(11, MAC, "控制器", 1, 1));
        store.hardwareList = new ArrayList<>(Arrays.asList(hw(101, "风机", 1, "A1"),
                hw(102, "门磁", 2, "B1"), hw(103, "温度", 3, "C1")));
        // Only the value hardware has a unit. The grid tile shows it in txtUnit and the list row
        // in tv_unit.
        store.hardwareList.get(2).unit = "℃";
        HardwareGroup room = group(2, "机房", 1, GroupsTest.device(21, "BB0000000002", "网关", 2, 2));
        // An empty but non-null list, so selecting 机房 shows layout_empty; roomWithHardware adds
        // its hardware to this list.
        room.hardwareList = new ArrayList<>();
        // 仓库 comes first, so with sort type NONE and no group selected, 仓库 is the group that opens
        // and gives the title.
        return new ArrayList<>(Arrays.asList(store, room));
    }

    @Before
    public void setUp() {
        // The requests the tests check carry uid 7 from this signed-in session.
        signIn();
        // Clears groups cached by an earlier test, so the screen shows this test's stubbed groups.
        GroupsTest.cache((HardwareGroup[]) null);
        // -1 means no group is selected; the groups test later expects 2 here after picking 机房.
        DataCache.getInstance().setSelectedGid(-1);
        // Drops any MQTT manager left by an earlier test before the service is bound again.
        MqttServiceManager.close();
        // AppSettings keeps the first test's preferences: back to the defaults
        AppSettings.setHardwareDisplayStyle(AppSettings.HARDWARE_DISPLAY_STYLE_GRID);
        // Each test starts from NONE, and the sort test expects one click to move it to ASC.
        AppSettings.setGroupSortType("NONE");
        AppSettings.setHomeShowSceneTab(false);
        AppSettings.setHomeTab("data");
        AppSettings.setCameraStandalone(false);
        AppSettings.setFocusableOnControl(false);
        // the host's part: binding the app to Paho's MqttService
        bindMqttService();
        // Stubbed after the resets; roomWithHardware answers this path again to replace the
        // groups.
        answer("/api/v1/load", groups());
    }

    @After
    public void tearDown() {
        // Closed before the broker stops, and runs even when a test failed partway through.
        MqttServiceManager.close();
        if (broker != null) {
            broker.stopServer();
        }
    }

    private static MainActivity startMain() {
        // setup() runs create, start and resume. awaitSent then blocks until the load request has
        // gone out, so the tiles exist before a test looks for them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitSent("/api/v1/load");
        return main;
    }

    /** The tile or row of the hardware named name. */
    private static View tile(MainActivity main, String name) {
        // The returned view is the whole direct child of hwRecyclerView, so its other views can be
        // looked up by id.
        return row(main.findViewById(R.id.hwRecyclerView), name);
    }

    /** The item of rv that shows text. */
    private static View row(RecyclerView rv, String text) {
        // Runs 100 ms of main-looper work so pending adapter updates and layout finish before the
        // search.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View v = findText(rv, text);
        // Climbs from the matching TextView up to rv's direct child. Without this, findViewById on
        // the result would only see the text view.
        while (v != null && v.getParent() != rv) {
            v = (View) v.getParent();
        }
        // The text was not found, or its view lies outside rv and the climb ran past the root.
        if (v == null) {
            throw new AssertionError("no item " + text);
        }
        return v;
    }

    /** A view of the drawer's header. */
    private static <T extends View> T nav(MainActivity main, int id) {
        // Header view 0 holds the group list and the sort, reload and quick-action buttons.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown dialog that holds text, or null. */
    private static AlertDialog dialogWith(String text) {
        // Returns the first shown dialog whose window contains the text. The cast assumes every
        // match is an AlertDialog.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (findText(d.getWindow().getDecorView(), text) != null) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static int background(View v) {
        // Gives the resource id the background drawable was made from, for comparison with
        // R.drawable.relay_status_on or relay_status_off.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    // ---- job 7 ----

    @Test
    public void groupsAndHardwareLoadAndShow() {
        MainActivity main = startMain();
        // The first load request carries the signed-in uid.
        assertEquals(7, sentTo("/api/v1/load").get(0).json().get("uid").getAsInt());
        assertEquals("仓库", main.getTitle().toString());
        RecyclerView hw = main.findViewById(R.id.hwRecyclerView);
        assertTrue(hw.getAdapter() instanceof HwDataAdapter);
        // 仓库's three hardware: a relay, a status and a value.
        assertEquals(3, hw.getAdapter().getItemCount());
        assertEquals("℃", text(tile(main, "温度"), R.id.txtUnit));
        assertEquals(View.GONE, main.findViewById(R.id.layout_empty).getVisibility());

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        RecyclerView groups = nav(main, R.id.rv_group);
        assertEquals(2, groups.getAdapter().getItemCount());
        // sort: none, then ascending and descending by name
        nav(main, R.id.btn_sort).performClick();
        // The first click moves the sort from NONE to ASC. The second click gives the order the
        // next assertions check: 机房 before 仓库.
        assertEquals("ASC", AppSettings.getGroupSortType());
        nav(main, R.id.btn_sort).performClick();
        // Lets the re-sorted group list lay out before its children are read by position.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("机房", text(groups.getChildAt(0), R.id.text));
        assertEquals("仓库", text(groups.getChildAt(1), R.id.text));

        // Picking 机房 selects gid 2 and switches to its empty hardware list.
        row(groups, "机房").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("机房", main.getTitle().toString());
        assertEquals(0, hw.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_empty).getVisibility());
        assertEquals(2, DataCache.getInstance().getSelectedGid());

        // Reload sends a second load request, and the selected group stays 机房 afterwards.
        nav(main, R.id.btn_nav_reload).performClick();
        awaitSent("/api/v1/load", 2);
        assertEquals("机房", main.getTitle().toString());
    }

    // ---- jobs 8 and 9 ----

    @Test
    public void liveValueAndOnlineStateArriveOverMqtt() throws Exception {
        broker = startBroker();
        MainActivity main = startMain();
        View value = tile(main, "温度");
        // "--" shows until data arrives, and dev_status stays inactive until a connected state
        // message arrives.
        assertEquals("--", text(value, R.id.txtValue));
        assertFalse(value.findViewById(R.id.dev_status).isActivated());

        // Keys are the hardware addresses: A1 sets the relay off, B1 sets the status to 1 and C1
        // sets the value to 23.5. The state topic marks the device online.
        publish("/v1/corx/data/" + MAC, "{\"A1\":0,\"B1\":1,\"C1\":23.5}");
        publish("/device/state/" + MAC, "{\"connected\":true}");
        // MQTT messages arrive on another thread, so the test polls instead of asserting at once.
        waitUntil(() -> "23.5".equals(text(value, R.id.txtValue)) && value.findViewById(R.id.dev_status).isActivated());
        View status = tile(main, "门磁");
        // B1 set to 1 gives the status tile the relay_status_on background.
        assertEquals(R.drawable.relay_status_on, background(status.findViewById(R.id.status)));
    }

    @Test
    public void relaySwitchSendsItsCommandAndShowsTheResult() throws Exception {
        broker = startBroker();
        MainActivity main = startMain();
        View relay = tile(main, "风机");
        relay.findViewById(R.id.btnSwitchOn).performClick();   // not online yet: refused
        // Before any connected state arrives, the tile refuses the switch and shows this message.
        assertEquals("设备不在线", text(relay, R.id.txtActionResult));

        publish("/v1/corx/data/" + MAC, "{\"A1\":0}");
        publish("/device/state/" + MAC, "{\"connected\":true}");
        waitUntil(() -> relay.findViewById(R.id.dev_status).isActivated());
        // A1 set to 0 gives the off background once the device is online.
        assertEquals(R.drawable.relay_status_off, background(relay.findViewById(R.id.status)));

        answer("/api/v1/send_cmd", null);
        relay.findViewById(R.id.btnSwitchOn).performClick();
        // The progress bar shows while the command is pending and turns INVISIBLE after the
        // answer.
        assertEquals(View.VISIBLE, relay.findViewById(R.id.progressBar).getVisibility());
        Sent s = awaitSent("/api/v1/send_cmd");
        // The body names hardware 101, value 1 for the on button, and the device MAC.
        assertEquals(101, s.json().get("hwId").getAsInt());
        assertEquals(1, s.json().get("value").getAsInt());
        assertEquals(MAC, s.json().get("mac").getAsString());
        assertEquals(View.INVISIBLE, relay.findViewById(R.id.progressBar).getVisibility());
        publish("/v1/corx/data/" + MAC, "{\"A1\":1}");
        // After a successful answer, the on background is awaited only once the device reports A1
        // as 1.
        waitUntil(() -> background(relay.findViewById(R.id.status)) == R.drawable.relay_status_on);

        // a device that did not answer in time
        refuse("/api/v1/send_cmd", 2003, "timeout");
        relay.findViewById(R.id.btnSwitchOff).performClick();
        assertEquals(0, awaitSent("/api/v1/send_cmd", 2).json().get("value").getAsInt());
        assertEquals("超时未响应", text(relay, R.id.txtActionResult));
    }

    /** 机房 with a trigger-pulse relay and a value that has a write address. */
    private static void roomWithHardware() {
        // groups() builds fresh objects each call, so adding to 机房 here leaves other tests' data
        // alone.
        ArrayList<HardwareGroup> list = groups();
        Hardware pulse = hw(201, "门铃", 1, "A2");
        pulse.subType = 2;
        Hardware set = hw(202, "设定", 3, "C2");
        // A second address lets the value be written; 设定 therefore shows btn_set_value, while 温度
        // has none and hides it.
        set.addr2 = "C3";
        list.get(1).hardwareList.addAll(Arrays.asList(pulse, set));
        // Must run before startMain so that the first load already returns this list.
        answer("/api/v1/load", list);
    }

    private static void showGroup(MainActivity main, String name) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The group list lives in the drawer header, so the drawer is opened before the row is
        // clicked.
        row(nav(main, R.id.rv_group), name).performClick();
        // Runs the queued work of switching groups before the tiles are read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void reusedTilesShowTheirOwnHardwareAndUnboundOnesTakeNoUpdate() throws Exception {
        broker = startBroker();
        roomWithHardware();
        MainActivity main = startMain();
        assertEquals(View.GONE, tile(main, "温度").findViewById(R.id.btn_set_value).getVisibility());
        showGroup(main, "机房");
        assertEquals(View.VISIBLE, tile(main, "设定").findViewById(R.id.btn_set_value).getVisibility());
        // a tile made ahead of its binding, as a scrolling list does (held to the end, as the
        // list holds it: the manager holds its listeners weakly)
        RecyclerView rv = main.findViewById(R.id.hwRecyclerView);
        // A holder made through the adapter but never bound. The publish that follows must still
        // update the bound 设定 tile while this holder exists.
        RecyclerView.ViewHolder ahead = rv.getAdapter().createViewHolder(rv, 3);
        publish("/v1/corx/data/" + MAC, "{\"C2\":18}");
        waitUntil(() -> "18".equals(text(tile(main, "设定"), R.id.txtValue)));
        assertTrue(ahead.itemView != null);
    }

    @Test
    public void reusedRowsShowTheirOwnRelayStateAndUnboundOnesTakeNoUpdate() throws Exception {
        broker = startBroker();
        roomWithHardware();
        // List style makes the adapter use rows, where the value shows in tv_value instead of
        // txtValue.
        AppSettings.setHardwareDisplayStyle(AppSettings.HARDWARE_DISPLAY_STYLE_LIST);
        // Published before the activity exists; the 风机 row is then awaited until it shows 开 for A1
        // set to 1.
        publish("/v1/corx/data/" + MAC, "{\"A1\":1}");
        MainActivity main = startMain();
        waitUntil(() -> "开".equals(text(tile(main, "风机"), R.id.tv_value)));
        showGroup(main, "机房");
        // The pulse relay has had no reported value, so its row shows 未知.
        assertEquals("未知", text(tile(main, "门铃"), R.id.tv_value));
        RecyclerView rv = main.findViewById(R.id.hwRecyclerView);
        // An unbound row holder, made like the unbound tile in the grid test.
        RecyclerView.ViewHolder ahead = rv.getAdapter().createViewHolder(rv, 1);
        publish("/v1/corx/data/" + MAC, "{\"C2\":18}");
        waitUntil(() -> "18".equals(text(tile(main, "设定"), R.id.tv_value)));
        assertTrue(ahead.itemView != null);
    }

    // ---- job 10 ----

    @Test
    public void quickActionsSwitchEveryDeviceAndCountFailures() {
        MainActivity main = startMain();
        // Commands for devId 21, the 机房 device, get code 2; all others succeed. Opening all
        // devices across both groups therefore counts exactly one failure.
        onPath("/api/v1/send_customed_cmd", s -> s.json().get("devId").getAsInt() == 21
                ? json(2, "离线", null) : ok(null));
        nav(main, R.id.btn_nav_quick_actions).performClick();
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly, as a click on that menu item would.
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(R.id.quick_action_open_all));
        // Gives the queued command requests a second of main-looper time to run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Open-all sends one request per device: two in total, for devIds 11 and 21.
        awaitSent("/api/v1/send_customed_cmd", 2);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("有 1 个设备执行失败", ShadowToast.getTextOfLatestToast());
        Sent first = sentTo("/api/v1/send_customed_cmd").get(0);
        assertEquals(7, first.json().get("uid").getAsInt());
        assertEquals(210001, first.json().getAsJsonObject("keyValues").get("A96").getAsInt());
        assertEquals("全开", first.json().get("description").getAsString());

        // Clears the earlier toast so the next wait sees only the close-all result.
        ShadowToast.reset();
        nav(main, R.id.btn_nav_quick_actions).performClick();
        pm = ShadowPopupMenu.getLatestPopupMenu();
        // Close-all for the current group only reaches 仓库's device 11. It is the third request,
        // and no failure gives 执行完成.
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(R.id.quick_action_curr_group_close_all));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Sent close = awaitSent("/api/v1/send_customed_cmd", 3);
        assertEquals(11, close.json().get("devId").getAsInt());
        // Closing uses the key A97 where opening used A96, each with the same value.
        assertEquals(210001, close.json().getAsJsonObject("keyValues").get("A97").getAsInt());
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("执行完成", ShadowToast.getTextOfLatestToast());
        assertEquals(3, sentTo("/api/v1/send_customed_cmd").size());
    }

    // ---- job 11 ----

    @Test
    public void gridOrListIsChosenFromTheMenuAndRemembered() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_show_as_list);
        RecyclerView hw = main.findViewById(R.id.hwRecyclerView);
        assertTrue(hw.getAdapter() instanceof ListHwDataAdapter);
        assertEquals(3, hw.getAdapter().getItemCount());
        assertEquals("℃", text(tile(main, "温度"), R.id.tv_unit));

        // A new activity reads the stored style, which shows the list choice was saved.
        MainActivity again = startMain();
        assertTrue(((RecyclerView) again.findViewById(R.id.hwRecyclerView)).getAdapter() instanceof ListHwDataAdapter);
        shadowOf(again).clickMenuItem(R.id.action_show_as_grid);
        assertTrue(((RecyclerView) again.findViewById(R.id.hwRecyclerView)).getAdapter() instanceof HwDataAdapter);
        assertEquals(AppSettings.HARDWARE_DISPLAY_STYLE_GRID, AppSettings.getHardwareDisplayStyle());
    }

    // ---- job 12 ----

    @Test
    public void sceneRunsFromTheSceneTab() {
        // The scene tab appears only when this setting is true; it is set before the activity
        // starts.
        AppSettings.setHomeShowSceneTab(true);
        Scene scene = new Scene();
        scene.id = 5;
        scene.gid = 1;
        scene.name = "回家模式";
        answer("/api/v1/scene/list", Collections.singletonList(scene));
        answer("/api/v1/scene/run", null);
        MainActivity main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_tab).getVisibility());
        // Opening the tab asks for scenes of the selected group, gid 1, and stores "scene" as the
        // home tab.
        click(main, R.id.home_tab_scene);
        assertEquals(1, awaitSent("/api/v1/scene/list").json().get("gid").getAsInt());
        assertEquals("scene", AppSettings.getHomeTab());
        RecyclerView scenes = main.findViewById(R.id.scene_recyclerview);
        assertEquals(View.VISIBLE, scenes.getVisibility());
        row(scenes, "回家模式").performClick();
        Sent run = awaitSent("/api/v1/scene/run");
        // Running a scene sends its id as sid together with the user's uid.
        assertEquals(5, run.json().get("sid").getAsInt());
        assertEquals(7, run.json().get("uid").getAsInt());
    }

    // ---- job 13 ----

    @Test
    public void newVersionAndUnacknowledgedNoticeAreShown() {
        UserNotification seen = new UserNotification();
        seen.id = 8;
        // ack 1 marks an already-seen notice, which gets no dialog. The notice with id 9 has no
        // ack set and is shown by its content.
        seen.ack = 1;
        seen.msg = "旧通知";
        UserNotification notice = new UserNotification();
        notice.id = 9;
        notice.msg = "维护";
        notice.content = "今晚 22:00 系统维护";
        answer("/api/v1/notify/list", Arrays.asList(seen, notice));
        java.util.Map<String, Object> version = new java.util.HashMap<>();
        version.put("VersionCode", 57);
        version.put("VersionName", "2.5.7");
        answer("/api/v2/app_version/android", version);
        answer("/api/v1/notify/ack", null);
        MainActivity main = startMain();
        awaitSent("/api/v1/notify/list");
        awaitSent("/api/v2/app_version/android");
        // The version answer stubbed above leads to a dialog holding 发现新版本.
        assertTrue(dialogWith("发现新版本").isShowing());
        assertNull(dialogWith("旧通知"));
        AlertDialog d = dialogWith("今晚 22:00 系统维护");
        // The positive button acknowledges notice 9. Only one ack is sent, so the seen notice is
        // not acknowledged again.
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(9, awaitSent("/api/v1/notify/ack").json().get("id").getAsInt());
        assertEquals(1, sentTo("/api/v1/notify/ack").size());
    }

    // ---- job 15 ----

    @Test
    public void longPressOpensTheHardwareMenu() {
        MainActivity main = startMain();
        tile(main, "温度").performLongClick();
        // For value hardware, item 0 opens HistoryDataActivity with the hardware id 103 and group
        // id 1.
        pickItem(dialog(), 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryDataActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(103, next.getIntExtra("id", -1));
        assertEquals(1, next.getIntExtra("gid", -1));

        tile(main, "温度").performLongClick();
        // Item 1 is refused with a message because 温度 has no addr2, and no activity starts.
        pickItem(dialog(), 1);   // no address to write to
        assertTrue(shows(main, "未配置下发地址，不支持该操作"));
        assertNull(nextStarted(main));

        tile(main, "风机").performLongClick();
        // For a relay, item 0 opens HistoryControlActivity instead.
        pickItem(dialog(), 0);
        assertEquals(HistoryControlActivity.class.getName(), nextStarted(main));
    }

    // ---- job 41 ----

    @Test
    public void settingsSwitchesAreStored() {
        // Set before the activity is built, so the camera switch starts checked.
        AppSettings.setCameraStandalone(true);
        SettingsEntryActivity settings = Robolectric.buildActivity(SettingsEntryActivity.class).setup().get();
        CompoundButton camera = settings.findViewById(R.id.sw_camera_standalone);
        assertTrue(camera.isChecked());
        assertFalse(((CompoundButton) settings.findViewById(R.id.sw_home_scene_tab)).isChecked());
        // Each click flips its switch and writes the setting at once; the assertions read it back
        // without leaving the screen.
        click(settings, R.id.sw_camera_standalone);
        click(settings, R.id.sw_home_scene_tab);
        click(settings, R.id.sw_control_focusable);
        assertFalse(AppSettings.isCameraStandalone());
        assertTrue(AppSettings.isHomeSceneTabShown());
        assertTrue(AppSettings.isControlFocusable());

        click(settings, R.id.btn_delete_user);
        assertEquals(UserDeleteActivity.class.getName(), nextStarted(settings));
    }

    @Test
    public void signOutEndsTheSessionAndOpensLogin() {
        // Starting the home screen first creates the session and MQTT manager that sign-out must
        // end.
        startMain();
        SettingsEntryActivity settings = Robolectric.buildActivity(SettingsEntryActivity.class).setup().get();
        click(settings, R.id.btn_sign_out);
        assertFalse(UserSession.getInstance().isSignin());
        assertNull(MqttServiceManager.getInstance());
        // The "usr" entry in the "data" preferences is left as an empty string; a missing key
        // would give null here.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).getString("usr", null));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen clears the task, and the settings screen finishes itself.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
    }

    // ---- job 6 ----

    @Test
    public void accountIsDeletedOnlyWithTheRightSum() {
        answer("/api/v1/user/delete", null);
        // Kept as a controller so the settings screen can be paused and resumed after the
        // deletion.
        ActivityController<SettingsEntryActivity> settings = Robolectric.buildActivity(SettingsEntryActivity.class).setup();
        UserDeleteActivity del = Robolectric.buildActivity(UserDeleteActivity.class).setup().get();
        // The screen shows "a + b = ?"; the sum comes from the two shown numbers, so "3 + 4 = ?"
        // gives 7.
        Matcher m = Pattern.compile("(\\d+) \\+ (\\d+) = \\?").matcher(text(del.getWindow().getDecorView(), R.id.txt_expression));
        assertTrue(m.matches());
        int sum = Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2));
        EditText input = del.findViewById(R.id.edit_result);
        View delete = findText(del.getWindow().getDecorView(), "注销账号");

        // One more than the sum gets a toast and no confirmation dialog.
        input.setText(String.valueOf(sum + 1));
        delete.performClick();
        assertEquals("请输入表达式的正确值", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // The right sum padded with spaces is accepted, so the input is trimmed before it is
        // compared.
        input.setText(" " + sum + " ");
        delete.performClick();
        // Confirming sends the delete with uid 7; a second dialog then reports success.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, awaitSent("/api/v1/user/delete").json().get("uid").getAsInt());
        AlertDialog done = dialog();
        assertTrue(findText(done.getWindow().getDecorView(), "您的账户已成功注销") != null);
        // Closing the success dialog ends the session and finishes the delete screen.
        press(done, DialogInterface.BUTTON_POSITIVE);
        assertFalse(UserSession.getInstance().isSignin());
        assertTrue(del.isFinishing());

        // back on the settings screen, which goes on to the login screen
        settings.pause().resume();
        // On resume without a session, the settings screen moves on to the login screen.
        assertEquals(LoginActivity.class.getName(), nextStarted(settings.get()));
    }

    // ---- job 42 ----

    @Test
    public void aboutShowsVersionAndPolicyLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version text is "版本 " followed by the build's version name.
        assertEquals("版本 " + BuildConfig.VERSION_NAME, text(about.getWindow().getDecorView(), R.id.tv_version));
        click(about, R.id.tv_privacy_policy);
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        // The privacy link opens WebviewActivity with the configured policy URL and a bracketed
        // title.
        assertEquals(BuildConfig.URL_PRIVACY_POLICY, next.getStringExtra("url"));
        assertEquals("《隐私政策》", next.getStringExtra("title"));
    }
}
