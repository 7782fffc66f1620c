/*
 * Robolectric tests for the value history screen (chart and list by day), the control history
 * screen (bars by kind and a details dialog that opens the user or the source), the alert list,
 * and push notices raised over MQTT. Each test signs in, caches TriggersTest's group and closes
 * any push client. Teardown lets the client's last callbacks run, closes it again and stops the
 * broker when a test started one. midnight and at build local day starts and the server's time
 * texts. Push tests collect the services the app starts into a shared list, wait for a
 * NotificationService intent that matches, and run that service to read the notice it posts.
 * Static helpers from ScenesTest, TasksTest and TriggersTest are shared.
 */
package com.galbevo.iot;

import static com.galbevo.iot.ScenesTest.next;
import static com.galbevo.iot.ScenesTest.row;
import static com.galbevo.iot.ScenesTest.start;
import static com.galbevo.iot.TasksTest.text;
import static com.galbevo.iot.TriggersTest.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galbevo.iot.model.Scene;
import com.galbevo.iot.model.TimedTask;
import com.galbevo.iot.model.TriggerHistory;
import com.galbevo.iot.model.User;
import com.galbevo.iot.model.UserNotification;
import com.galbevo.iot.push.MqttServiceManager;
import com.galbevo.iot.push.NotificationService;
import com.galbevo.iot.ux.ActivityScene;
import com.galbevo.iot.ux.AlertListActivity;
import com.galbevo.iot.ux.HistoryControlActivity;
import com.galbevo.iot.ux.HistoryDataActivity;
import com.galbevo.iot.ux.TaskActivity;
import com.galbevo.iot.ux.TriggerActivity;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import io.moquette.broker.Server;

/** Jobs 37 to 40: value history, control history, the alert list and the push notices. */
public class HistoryTest extends AppTestBase {

    /**
     * The same group id that TriggersTest.cacheGroup caches, so the screens here find their
     * hardware.
     */
    static final int GID = TriggersTest.GID;
    /**
     * The device MAC that the tests expect in history requests, control records, alert payloads
     * and list rows.
     */
    static final String MAC = "AA0000000021";

    /**
     * Null unless a test starts a broker; teardown stops it only when it is set.
     */
    private Server broker;
    /**
     * Started service intents drained from the application but not yet matched. They are kept
     * between awaitNotice calls, so an intent drained while waiting for one event can still
     * satisfy a later wait.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() {
        signIn();
        TriggersTest.cacheGroup();
        // Closes any push client left running, so no test begins with a connection from an earlier
        // test.
        MqttServiceManager.close();
    }

    @After
    public void tearDown() {
        // the push client's last callbacks, then its disconnect, are let through before the broker
        // stops: LocalBroadcastManager, which carries them, outlives the test
        idleFor(300);
        // Closing comes between two idle periods, so the callbacks queued before the close and the
        // disconnect callbacks queued after it both run before the broker stops.
        MqttServiceManager.close();
        idleFor(300);
        if (broker != null) {
            broker.stopServer();
        }
    }

    static long midnight(int daysAgo) {
        // Local midnight today, moved back daysAgo calendar days. For example, midnight(1) is
        // 00:00 yesterday in the default time zone.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, -daysAgo);
        return c.getTimeInMillis();
    }

    /** The server's time text for h:m of the day starting at day. */
    static String at(long day, int h, int m) {
        // The minutes are turned into milliseconds in long arithmetic. For example, at(today, 0,
        // 20) formats today plus 1,200,000 ms, ending in ".000".
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(day + (h * 60 + m) * 60000L);
    }

    static int rows(View a) {
        // The number of items in the adapter of the recyclerView found under a, whether a is a
        // window's decor view or a single row.
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void dayOfValuesShowsInChartAndListAndOtherDaysLoad() {
        long today = midnight(0);
        // Two readings at 00:10 and 00:20 of the current day.
        List<List<Object>> day = Arrays.asList(Arrays.asList(at(today, 0, 10), 21.5), Arrays.asList(at(today, 0, 20), 22.25));
        answer("/v1/history/get", day);
        HistoryDataActivity a = start(HistoryDataActivity.class, new Intent().putExtra("gid", GID).putExtra("id", 14));
        JsonObject sent = awaitSent("/v1/history/get").json();
        assertEquals(MAC, sent.get("mac").getAsString());
        assertEquals("C1", sent.get("addr").getAsString());
        // Request times are in seconds, and the window is exactly one day: timeend is timestart
        // plus 86400.
        assertEquals(today / 1000, sent.get("timestart").getAsLong());
        assertEquals(today / 1000 + 86400, sent.get("timeend").getAsLong());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(today), text(a, R.id.tv_chart_date));
        LineChart chart = a.findViewById(R.id.chart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        List<Entry> values = chart.getData().getDataSetByIndex(0).getValues();
        assertEquals(2, values.size());
        assertEquals(22.25f, values.get(1).getY(), 0f);
        // the list, newest first
        assertEquals(at(today, 0, 20).substring(0, 19), text(row(a, 0), R.id.tv_time));
        assertEquals("22.25", text(row(a, 0), R.id.tv_value));
        // Values are shown with two decimals, so 21.5 becomes "21.50".
        assertEquals("21.50", text(row(a, 1), R.id.tv_value));

        // the day before has no values
        answer("/v1/history/get", new ArrayList<>());
        clickText(a, "前一天");
        assertEquals(midnight(1) / 1000, awaitSent("/v1/history/get", 2).json().get("timestart").getAsLong());
        assertEquals("无数据", text(a, R.id.tv_chart_load_error));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_load_fail).getVisibility());
        assertEquals(View.INVISIBLE, chart.getVisibility());
        assertEquals(0, rows(a.getWindow().getDecorView()));

        // the day after is today again; there is no day after today
        answer("/v1/history/get", day);
        clickText(a, "后一天");
        assertEquals(today / 1000, awaitSent("/v1/history/get", 3).json().get("timestart").getAsLong());
        assertEquals(View.VISIBLE, chart.getVisibility());
        // Already on today, pressing the next day sends nothing, so after 200 ms the count is
        // still 3.
        clickText(a, "后一天");
        idleFor(200);
        assertEquals(3, sentTo("/v1/history/get").size());

        // a day from the date picker
        click(a, R.id.tv_chart_date);
        // Confirming a date ten days back reloads with that day's midnight in seconds.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(midnight(10));
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(midnight(10) / 1000, awaitSent("/v1/history/get", 4).json().get("timestart").getAsLong());
    }

    @Test
    public void markerReadsEachTimeAndRowsSurviveNoTimeButNotAFailedDay() throws Exception {
        long today = midnight(0);
        // The middle reading has no time.
        answer("/v1/history/get", Arrays.asList(Arrays.asList(at(today, 10, 30), 21.5),
                Arrays.asList(null, 22.0), Arrays.asList(at(today, 10, 31), 22.25)));
        HistoryDataActivity a = start(HistoryDataActivity.class, new Intent().putExtra("gid", GID).putExtra("id", 14));
        awaitSent("/v1/history/get");
        // the chart leaves out the reading without a time; the marker reads the others to the second
        LineChart chart = a.findViewById(R.id.chart);
        List<Entry> values = chart.getData().getDataSetByIndex(0).getValues();
        // Only the two timed readings become chart entries.
        assertEquals(2, values.size());
        // The marker is read through reflection on the charting library's private field named
        // "marker".
        Field f = Chart.class.getDeclaredField("marker");
        f.setAccessible(true);
        MarkerView marker = (MarkerView) f.get(chart);
        // refreshContent is given a null highlight; the marker shows each entry's time as
        // HH:mm:ss.
        marker.refreshContent(values.get(0), null);
        assertEquals("10:30:00", text(marker, R.id.tv_x));
        marker.refreshContent(values.get(1), null);
        assertEquals("10:31:00", text(marker, R.id.tv_x));
        // the list keeps it, without a time
        assertEquals(3, rows(a.getWindow().getDecorView()));
        // The untimed reading stays in the list, as row 1, with an empty time.
        assertEquals("", text(row(a, 1), R.id.tv_time));

        // a day that fails to load shows none of the last day's rows
        refuse("/v1/history/get", 1000, "参数错误");
        clickText(a, "前一天");
        awaitSent("/v1/history/get", 2);
        assertEquals("加载失败", text(a, R.id.tv_chart_load_error));
        // The failed day clears all three rows of the day before and shows "加载失败".
        assertEquals(0, rows(a.getWindow().getDecorView()));
    }

    @Test
    public void controlDayThatFailsToLoadShowsNoRecords() {
        answer("/v1/history/control", Arrays.asList(record(at(midnight(0), 0, 1), 7, "打开水泵", "OK", 1, 0)));
        HistoryControlActivity a = start(HistoryControlActivity.class, new Intent().putExtra("gid", GID).putExtra("id", 11));
        awaitSent("/v1/history/control");
        // The first day loads one record, so the later count of 0 shows that the failure cleared
        // it.
        assertEquals(1, rows(a.getWindow().getDecorView()));
        refuse("/v1/history/control", 1000, "参数错误");
        clickText(a, "前一天");
        awaitSent("/v1/history/control", 2);
        assertEquals("加载失败", text(a, R.id.tv_chart_load_error));
        assertEquals(0, rows(a.getWindow().getDecorView()));
    }

    /** A control record as the server sends it: its 15 columns. */
    static List<Object> record(String time, int uid, String description, String response, int type, int srcId) {
        return Arrays.asList(time, time, uid, 1, "01050000FF00", response, null, description, null, MAC, "1",
                21, 11, type, srcId);
    }

    @Test
    public void controlRecordsShowByKindAndDetailsOpenUserAndSource() {
        long today = midnight(0);
        // Five records at 00:01 to 00:05: two of type 1, then one each of types 2, 3 and 4, with
        // source ids 40, 60 and 5.
        answer("/v1/history/control", Arrays.asList(
                record(at(today, 0, 1), 7, "打开水泵", "OK", 1, 0),
                record(at(today, 0, 2), 7, "关闭水泵", "", 1, 0),
                record(at(today, 0, 3), 0, "定时打开", "OK", 2, 40),
                record(at(today, 0, 4), 0, "触发打开", "OK", 3, 60),
                record(at(today, 0, 5), 0, "场景打开", "OK", 4, 5)));
        HistoryControlActivity a = start(HistoryControlActivity.class, new Intent().putExtra("gid", GID).putExtra("id", 11));
        JsonObject sent = awaitSent("/v1/history/control").json();
        // Control history is requested by hardware id, here 11.
        assertEquals(11, sent.get("hwId").getAsInt());
        assertEquals(today / 1000, sent.get("timestart").getAsLong());
        // one bar per kind: 2 manual, 1 each of task, trigger and scene
        HorizontalBarChart chart = a.findViewById(R.id.chart);
        // Four data sets, one per kind. The first, labelled "手动控制", counts the two type 1 records;
        // the fourth counts 1.
        assertEquals(4, chart.getData().getDataSetCount());
        assertEquals("手动控制", chart.getData().getDataSetByIndex(0).getLabel());
        assertEquals(2f, chart.getData().getDataSetByIndex(0).getValues().get(0).getY(), 0f);
        assertEquals(1f, chart.getData().getDataSetByIndex(3).getValues().get(0).getY(), 0f);
        // the list, newest first
        assertEquals(5, rows(a.getWindow().getDecorView()));
        // Newest first: row 0 is the 00:05 scene record ("场景动作") and row 4 is the 00:01 manual
        // one.
        assertEquals("场景打开", text(row(a, 0), R.id.tv_action));
        assertEquals("场景动作", text(row(a, 0), R.id.tv_type));
        assertEquals("手动控制", text(row(a, 4), R.id.tv_type));

        // a manual record: its user, loaded on request; no source
        row(a, 4).findViewById(R.id.iv_details).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(View.GONE, dialog.findViewById(R.id.tr_source).getVisibility());
        User user = new User();
        user.uid = 7;
        user.name = "张三";
        user.tel = "13800000007";
        answer("/v1/user/get", user);
        dialog.findViewById(R.id.btn_load_user).performClick();
        assertEquals(7, awaitSent("/v1/user/get").json().get("uid").getAsInt());
        // The user is shown as name and phone joined by a space, and the load button hides
        // afterwards.
        assertEquals("张三 13800000007", text(dialog, R.id.tv_user));
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_load_user).getVisibility());

        // the source of a trigger, a task and a scene record
        answer("/v1/trigger/get", TriggersTest.trigger(60, "湿度过高", 80, null));
        // Rows 1, 2 and 0 are the trigger (00:04), task (00:03) and scene (00:05) records. Each
        // source opens its own screen with the loaded item.
        source(a, 1, "/v1/trigger/get", 60, "触发条件：");
        Intent i = next(a, TriggerActivity.class);
        assertEquals(GID, i.getIntExtra("gid", -1));
        // TriggerActivity receives the gid and the loaded trigger as JSON text.
        assertEquals(60, GSON.fromJson(i.getStringExtra("trigger"), JsonObject.class).get("id").getAsInt());
        TimedTask task = TasksTest.task(40, "上班开灯", TasksTest.CRON, 1);
        answer("/v1/task/get", task);
        source(a, 2, "/v1/task/get", 40, "定时任务：");
        assertEquals(40, next(a, TaskActivity.class).getIntExtra("id", 0));
        answer("/v1/scene/get", ScenesTest.scene(5, "回家"));
        source(a, 0, "/v1/scene/get", 5, "场景设置：");
        // ActivityScene receives the loaded scene as JSON text.
        Scene scene = GSON.fromJson(next(a, ActivityScene.class).getStringExtra("scene"), Scene.class);
        assertEquals("回家", scene.name);
    }

    private static void source(HistoryControlActivity a, int row, String path, int id, String typeName) {
        // Opens the details dialog of the row, checks the kind label, taps the source button, and
        // checks that the request names the expected id.
        row(a, row).findViewById(R.id.iv_details).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(typeName, text(dialog, R.id.tv_type_name));
        dialog.findViewById(R.id.btn_source).performClick();
        assertEquals(id, awaitSent(path).json().get("id").getAsInt());
    }

    @Test
    public void alertListShowsNoticesAndTriggerHistory() {
        UserNotification n = new UserNotification();
        n.id = 1;
        // An ISO time with a "T" is shown with a space in its place.
        n.ctime = "2024-05-01T08:00:00";
        n.msg = "通知";
        n.content = "系统将于今晚维护";
        answer("/api/v1/notify/list", Arrays.asList(n));
        AlertListActivity a = start(AlertListActivity.class, new Intent());
        // Both this request and the trigger history request carry uid 7.
        assertEquals(7, awaitSent("/api/v1/notify/list").json().get("uid").getAsInt());
        assertEquals("2024-05-01 08:00:00", text(row(a, 0), R.id.txt_time));
        assertEquals("系统将于今晚维护", text(row(a, 0), R.id.tv_msg));

        TriggerHistory h = new TriggerHistory();
        h.devName = "温室控制器";
        h.mac = MAC;
        h.hwName = "湿度";
        h.ts = "2024-05-01T09:00:00";
        h.alert = "湿度过高";
        h.alertEnabled = 1;
        h.hwValue = 85;
        h.triggerValue = 80;
        answer("/api/v1/trigger/history", new ArrayList<>(Arrays.asList(h)));
        click(a, R.id.rbtn_trigger);
        JsonObject sent = awaitSent("/api/v1/trigger/history").json();
        assertEquals(7, sent.get("uid").getAsInt());
        // The trigger history window spans at most seven days.
        assertTrue(sent.get("timeend").getAsLong() - sent.get("timestart").getAsLong() <= 7 * 86400);
        idleFor(100);
        View r = row(a, 0);
        assertEquals("设备报警通知", text(r, R.id.txt_message_type));
        // The message combines the alert text, the hardware value 85 and the trigger value 80.
        assertEquals("湿度过高(湿度值为85，大于触发值80)", text(r, R.id.txt_message));
        assertEquals("温室控制器", text(r, R.id.txt_dev_name));
        assertEquals(MAC, text(r, R.id.txt_dev_id));
    }

    // --- push notices: the app's MQTT client, through Paho's MqttService, to a broker here ---



    /** Waits for the app to start NotificationService with an intent that matches. */
    private Intent awaitNotice(Predicate<Intent> matches) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i;
            // Drains every service started so far into started, so intents for other events are
            // kept and not lost.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                started.add(i);
            }
            for (Intent s : started) {
                // Only NotificationService intents are checked, in the order they were started.
                // The match is removed so the next wait cannot return it again, and the loop
                // returns right after the removal.
                if (NotificationService.class.getName().equals(s.getComponent().getClassName()) && matches.test(s)) {
                    found[0] = s;
                    started.remove(s);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private Intent awaitNotice(int event, String title) {
        // A missing event extra reads as 0, and a null title matches any title.
        return awaitNotice(i -> i.getIntExtra(NotificationService.KEY_EVENT, 0) == event
                && (title == null || title.equals(i.getStringExtra(NotificationService.KEY_TITLE))));
    }

    /** Runs the service the app started, as the phone does, and returns the notice it shows. */
    private static Notification show(Intent intent) {
        // Creates and starts the service with the intent, as the system would. It returns the last
        // notification posted, and an empty list throws.
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.get(all.size() - 1);
    }

    @Test
    public void alertAndDeviceOfflinePublishedOverMqttRaiseNotices() throws Exception {
        // The broker starts before the client, so the first notice is the one for a connection.
        broker = startBroker();
        bindMqttService();
        MqttServiceManager.init(RuntimeEnvironment.getApplication());
        Notification state = show(awaitNotice(NotificationService.EVENT_PUSH_CONNECTED, null));
        assertEquals("推送服务已连接。", state.extras.getString(Notification.EXTRA_TEXT));

        // An alert on the device's alert topic raises a notice titled with the device name and
        // showing the message text.
        publish("/v2/corx/alert/" + MAC, "{\"devName\":\"温室控制器\",\"mac\":\"" + MAC
                + "\",\"hwName\":\"湿度\",\"message\":\"湿度过高：85\"}");
        Notification alert = show(awaitNotice(NotificationService.EVENT_ALERT_MSG, "设备报警(温室控制器)"));
        assertEquals("设备报警(温室控制器)", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("湿度过高：85", alert.extras.getString(Notification.EXTRA_TEXT));

        // A state message with connected false raises an offline notice that names the MAC.
        publish("/device/state/" + MAC, "{\"connected\":false}");
        Notification offline = show(awaitNotice(NotificationService.EVENT_ALERT_MSG, "设备离线"));
        assertEquals("设备 " + MAC + " 当前已离线", offline.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void alertAsFirstStartStillBringsServiceToForeground() {
        Intent alert = new Intent(RuntimeEnvironment.getApplication(), NotificationService.class)
                .putExtra(NotificationService.KEY_EVENT, NotificationService.EVENT_ALERT_MSG)
                .putExtra(NotificationService.KEY_TITLE, "设备报警(温室控制器)")
                .putExtra(NotificationService.KEY_MESSAGE, "湿度过高：85");
        // A service whose first start is an alert, with no earlier connection notice, still has a
        // foreground notification.
        NotificationService service = Robolectric.buildService(NotificationService.class, alert)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void screenTurningOnReconnectsPushService() throws Exception {
        // With no broker yet, connecting fails first.
        bindMqttService();
        MqttServiceManager.init(RuntimeEnvironment.getApplication());
        // no broker yet
        awaitNotice(NotificationService.EVENT_PUSH_CONNECT_FAILED, null);
        // Clearing drops intents from the failed attempt, so an earlier connecting notice cannot
        // satisfy the wait below.
        started.clear();
        broker = startBroker();
        // A screen-on broadcast after the broker starts makes the client connect again, raising
        // connecting and then connected notices.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        awaitNotice(NotificationService.EVENT_PUSH_CONNECTING, null);
        awaitNotice(NotificationService.EVENT_PUSH_CONNECTED, null);
    }
}
