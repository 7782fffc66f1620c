/*
 * Robolectric tests that drive the screens for adding, editing and deleting hardware, for
 * reordering it and for setting a value. The tests check the JSON bodies those screens send to API
 * paths and the state of the cached group afterwards. Before each test, seedGroup signs in and
 * caches group 5, which holds one gateway device (id 11) and an empty hardware list. The tests
 * then start an activity with extras and act through helpers that tap views by their text, choose
 * rows in list dialogs and pick icons from a grid. The group object is shared: tests add hardware
 * to it directly and read back what the screens changed.
 */
package com.galbevo.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.galbevo.iot.push.MqttServiceManager;
import com.galbevo.iot.ux.ActivityEditHardware;
import com.galbevo.iot.ux.ActivitySetHardwareValue;
import com.galbevo.iot.ux.SortActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 26 to 28: add, edit and delete hardware with its icon; sort hardware; set a value. */
public class HardwareTest extends AppTestBase {

    /**
     * The same object that seedGroup puts into DataCache, so screens that edit the cache change
     * this instance and tests can assert on it directly.
     */
    private HardwareGroup group;

    @Before
    public void seedGroup() {
        // Signs in first, so the screens started later run as a signed-in user.
        signIn();
        IotDevice dev = new IotDevice();
        dev.id = 11;
        dev.mac = "A1B2C3D4E5F6";
        dev.name = "网关";
        dev.type = IotDevice.TYPE_LAN;
        group = new HardwareGroup();
        group.gid = 5;
        group.name = "客厅";
        group.auth = 65535;
        // The only device in the group, so pickItem(0) in the device dialog selects it, and the
        // edit screen later shows its name "网关".
        group.iotDeviceList = new ArrayList<>(Collections.singletonList(dev));
        // A fresh mutable list for each test: tests add hardware with add or addAll, and the
        // screens add or remove entries.
        group.hardwareList = new ArrayList<>();
        DataCache.getInstance().setGroupList(new ArrayList<>(Collections.singletonList(group)));
    }

    @After
    public void closeLiveValues() {
        // Runs after every test, because dragSavedSendsNewOrderAndBackAsksToSaveOrDiscard
        // initialises MqttServiceManager and it must not carry into the next test.
        MqttServiceManager.close();
    }

    /**
     * Builds hardware on device 11 with the gateway's MAC, so screens can resolve its device name.
     * subType is 1 only for type 1; for example, hw(100, 1, ...) gives subType 1 and hw(7, 3, ...)
     * gives 0.
     */
    private static Hardware hw(int id, int type, String name, String addr, String addr2) {
        Hardware h = new Hardware();
        h.id = id;
        h.type = type;
        h.name = name;
        h.addr = addr;
        h.addr2 = addr2;
        h.devId = 11;
        h.mac = "A1B2C3D4E5F6";
        h.subType = type == 1 ? 1 : 0;
        return h;
    }

    private static <T extends Activity> T start(Class<T> cls, Intent extras) {
        // The extras are copied onto an explicit intent for cls. setup() then takes the activity
        // through create, start and resume and makes it visible before it is returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtras(extras);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Intent extras(Object... kv) {
        Intent i = new Intent();
        // Reads kv as key, value pairs. For example, extras("gid", 5, "id", 100) puts two int
        // extras. An odd count throws ArrayIndexOutOfBoundsException.
        for (int n = 0; n < kv.length; n += 2) {
            Object v = kv[n + 1];
            if (v instanceof Boolean) {
                i.putExtra((String) kv[n], (Boolean) v);
            } else {
                // Every value that is not a Boolean is cast to Integer, so any other type throws
                // ClassCastException.
                i.putExtra((String) kv[n], (Integer) v);
            }
        }
        return i;
    }

    /** Clicks the view showing text, as a user taps a button by its label. */
    private static void clickText(Activity a, String text) {
        // Searches from the decor view, so buttons anywhere in the activity's window can be found,
        // not only those in the content layout.
        View v = findText(a.getWindow().getDecorView(), text);
        assertNotNull("no view " + text, v);
        v.performClick();
        // Runs the work the click posted to the main looper, such as showing a dialog or handling
        // a reply, before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the first TextView (Buttons included) whose whole text
     * equals text and which is shown. Hidden views with the same label are skipped, and null means
     * no match.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static AlertDialog dialog() {
        // Takes the most recent dialog. The cast to the support AlertDialog fails if the latest
        // dialog is of another kind.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return (AlertDialog) d;
    }

    /** Taps row index of the list dialog the app shows. */
    private static void pickItem(int index) {
        ListView lv = dialog().getListView();
        // performItemClick needs a row view, so one is built from the adapter for that index.
        // Index is passed as both position and id.
        lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
        ShadowLooper.idleMainLooper();
    }

    private static void pressDialogButton(int which) {
        dialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the text directly, with no key events, which is enough for screens that read the field
     * on save.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the icon at position of the icon grid. */
    private static void pickIcon(Activity a, int position) {
        // Tapping the icon view opens a dialog whose window holds the icon grid.
        a.findViewById(R.id.iv_icon).performClick();
        RecyclerView rv = findRecycler(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The scroll comes before the fixed 480 by 600 measure and layout, so that layout binds a
        // view holder for position. Without a laid-out holder, findViewHolderForAdapterPosition
        // gives null and the click throws.
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 600);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search for the first RecyclerView under v, or null if there is none.
     */
    private static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView rv = findRecycler(((ViewGroup) v).getChildAt(i));
                if (rv != null) {
                    return rv;
                }
            }
        }
        return null;
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        // Returns null when the field shows no error, so assertNotNull(error(...)) checks that
        // validation marked it.
        return e == null ? null : e.toString();
    }

    @Test
    public void relayAndValueHardwareAddedWithIconAndAddress() {
        // The reply echoes the sent body with id set to 100 plus the number of requests sent so
        // far, counting the current one. The first save therefore gets id 101 and the second gets
        // 102, which are the ids checked against the group later.
        onPath("/api/v1/add_hardware", s -> {
            JsonObject o = s.json();
            o.addProperty("id", 100 + sentTo("/api/v1/add_hardware").size());
            return ok(o);
        });
        // a relay (type_index 0, as the home screen's type list gives it)
        ActivityEditHardware a = start(ActivityEditHardware.class, extras("isNewAdd", true, "gid", 5, "type_index", 0));
        assertEquals("客厅", ((TextView) a.findViewById(R.id.txtGroup)).getText().toString());
        // Saving with an empty name must mark the name field with an error.
        clickText(a, "保存");
        assertNotNull(error(a, R.id.editHwName));
        type(a, R.id.editHwName, "客厅灯");
        // Each pickItem(0) chooses the first entry of the dialog just opened: the device, then the
        // address, then the delay action type.
        click(a, R.id.txtDevName);
        pickItem(0);
        click(a, R.id.txtAddress);
        pickItem(0);
        click(a, R.id.txtDelayActionType);
        pickItem(0);
        pickIcon(a, 2); // "co", stored under the server's name "CO"
        clickText(a, "保存");
        JsonObject sentHw = awaitSent("/api/v1/add_hardware").json();
        assertEquals("客厅灯", sentHw.get("name").getAsString());
        assertEquals(1, sentHw.get("type").getAsInt());
        assertEquals(11, sentHw.get("devId").getAsInt());
        assertEquals("A1B2C3D4E5F6", sentHw.get("mac").getAsString());
        // "A01" is the first address entry of a relay, chosen by pickItem(0) above.
        assertEquals("A01", sentHw.get("addr").getAsString());
        assertEquals(1, sentHw.get("subType").getAsInt());
        assertEquals("CO", sentHw.get("icon").getAsString());
        // The success dialog must be dismissed with its positive button before the screen
        // finishes. The reply's id 101 must then be in the cached group.
        assertEquals("添加成功", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(101, group.getHardware(101).id);

        // a value (type_index 2): unit required, configuration address from the D range
        a = start(ActivityEditHardware.class, extras("isNewAdd", true, "gid", 5, "type_index", 2));
        type(a, R.id.editHwName, "温度");
        click(a, R.id.txtDevName);
        pickItem(0);
        click(a, R.id.txtAddress);
        pickItem(0);
        // This save is refused because the unit is missing, so the request count stays at 1 and
        // the later awaitSent waits for a second request.
        clickText(a, "保存");
        assertNotNull(error(a, R.id.txtUnit));
        assertEquals(1, sentTo("/api/v1/add_hardware").size());
        click(a, R.id.txtUnit);
        pickItem(0);
        click(a, R.id.txtAddress2);
        pickItem(0);
        pickIcon(a, 44); // "ph", stored as "PH"
        clickText(a, "保存");
        sentHw = awaitSent("/api/v1/add_hardware", 2).json();
        assertEquals(3, sentHw.get("type").getAsInt());
        // For a value, the first address entry is "C01" and the first entry of the second address
        // list is "D01".
        assertEquals("C01", sentHw.get("addr").getAsString());
        assertEquals("D01", sentHw.get("addr2").getAsString());
        assertEquals("mmHg", sentHw.get("unit").getAsString());
        assertEquals("PH", sentHw.get("icon").getAsString());
        assertEquals("温度", group.getHardware(102).name);
    }

    @Test
    public void interlockNeedsSecondAddressAndExistingOneIsRefused() {
        // The add is answered with error code 1003, which the screen reports with its own text,
        // checked further down.
        refuse("/api/v1/add_hardware", 1003, "该设备已有此地址的硬件");
        ActivityEditHardware a = start(ActivityEditHardware.class, extras("isNewAdd", true, "gid", 5, "type_index", 0));
        type(a, R.id.editHwName, "卷帘门");
        click(a, R.id.txtDevName);
        pickItem(0);
        click(a, R.id.txtAddress);
        pickItem(0);
        click(a, R.id.txtDelayActionType);
        pickItem(3); // 互锁
        // Choosing row 3, the interlock, reveals the second-address row, which then becomes
        // required on save.
        assertEquals(View.VISIBLE, a.findViewById(R.id.addr2_view).getVisibility());
        clickText(a, "保存");
        assertNotNull(error(a, R.id.txtAddress2));
        click(a, R.id.txtAddress2);
        // Row 1 of the second-address list is "A02", one entry past the first address "A01".
        pickItem(1);
        clickText(a, "保存");
        JsonObject sentHw = awaitSent("/api/v1/add_hardware").json();
        // An interlock is sent with subType 4, replacing the relay's usual 1.
        assertEquals(4, sentHw.get("subType").getAsInt());
        assertEquals("A02", sentHw.get("addr2").getAsString());
        assertEquals("已存在，添加失败", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After a refused add, confirming the dialog leaves the screen open and adds nothing to
        // the cached group.
        assertFalse(a.isFinishing());
        assertTrue(group.hardwareList.isEmpty());
    }

    @Test
    public void unknownGroupClosesAndPlainRelayBecomesInterlock() {
        // a group that is not in the cache closes the screen
        ActivityEditHardware a = start(ActivityEditHardware.class, extras("gid", 99, "id", 100));
        assertTrue(a.isFinishing());

        // an interlock takes no delay, and its delay row stays hidden
        group.hardwareList.add(hw(100, 1, "卷帘门", "A01", null));
        // Editing existing hardware sends update_hardware rather than add_hardware. Switching the
        // relay to an interlock there also sends subType 4 and the second address.
        answer("/api/v1/update_hardware", null);
        a = start(ActivityEditHardware.class, extras("gid", 5, "id", 100));
        click(a, R.id.txtDelayActionType);
        pickItem(3); // 互锁
        click(a, R.id.txtAddress2);
        pickItem(1);
        clickText(a, "保存");
        JsonObject sentHw = awaitSent("/api/v1/update_hardware").json();
        assertEquals(4, sentHw.get("subType").getAsInt());
        assertEquals("A02", sentHw.get("addr2").getAsString());
    }

    @Test
    public void hardwareEditedThenDeleted() {
        Hardware relay = hw(100, 1, "客厅灯", "A01", null);
        // The stored icon text "pm2.5" must show as the R.mipmap.pm25 image, and it must be sent
        // back unchanged when the icon is not picked again.
        relay.icon = "pm2.5";
        group.hardwareList.add(relay);
        answer("/api/v1/update_hardware", null);
        answer("/api/v1/delete_hardware", null);

        ActivityEditHardware a = start(ActivityEditHardware.class, extras("gid", 5, "id", 100));
        assertEquals("A01", ((TextView) a.findViewById(R.id.txtAddress)).getText().toString());
        assertEquals("网关", ((TextView) a.findViewById(R.id.txtDevName)).getText().toString());
        assertEquals(R.mipmap.pm25, shadowOf(((android.widget.ImageView) a.findViewById(R.id.iv_icon)).getDrawable()).getCreatedFromResId());
        type(a, R.id.editHwName, "主灯");
        clickText(a, "保存");
        JsonObject sentHw = awaitSent("/api/v1/update_hardware").json();
        assertEquals(100, sentHw.get("id").getAsInt());
        assertEquals("主灯", sentHw.get("name").getAsString());
        assertEquals("pm2.5", sentHw.get("icon").getAsString());
        // The cached Hardware object itself is renamed, not a copy of it.
        assertEquals("主灯", relay.name);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        a = start(ActivityEditHardware.class, extras("gid", 5, "id", 100));
        // Deleting asks for confirmation. After the positive button, the delete request carries
        // the id and the hardware is removed from the group.
        click(a, R.id.btn_delete);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(100, awaitSent("/api/v1/delete_hardware").json().get("id").getAsInt());
        assertNull(group.getHardware(100));
        assertTrue(a.isFinishing());
    }

    private static void touch(View v, int action, float x, float y, long downTime) {
        // Every event in one gesture shares downTime, so the view treats the events as one
        // gesture. The event is recycled once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(downTime, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs the delayed tasks that fall due,
        // such as long-press detection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Long-presses the first row and drags it down past the last one, as a finger does. */
    private static void dragFirstToLast(RecyclerView rv) {
        View first = rv.getChildAt(0);
        View last = rv.getChildAt(rv.getChildCount() - 1);
        // x and y are the centre of the first row. endY is 4 pixels past the centre of the last
        // row, so the dragged row crosses it.
        float x = first.getX() + first.getWidth() / 2f;
        float y = first.getY() + first.getHeight() / 2f;
        float endY = last.getY() + last.getHeight() / 2f + 4;
        long down = android.os.SystemClock.uptimeMillis();
        touch(rv, MotionEvent.ACTION_DOWN, x, y, down);
        // Holding longer than the long-press timeout starts the drag before any move is sent.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        for (int step = 1; step <= 10; step++) {
            // Ten evenly spaced moves, each 20 ms apart. For example, with y 50 and endY 254, step
            // 5 moves to y 152.
            touch(rv, MotionEvent.ACTION_MOVE, x, y + (endY - y) * step / 10, down);
            idle(20);
        }
        touch(rv, MotionEvent.ACTION_UP, x, endY, down);
        // Gives the drop and any settle animation time to finish before the order is read.
        idle(500);
    }

    private List<Integer> ids(List<Hardware> list) {
        List<Integer> ids = new ArrayList<>();
        for (Hardware h : list) {
            ids.add(h.id);
        }
        return ids;
    }

    @Test
    public void dragSavedSendsNewOrderAndBackAsksToSaveOrDiscard() {
        // Three value hardware rows start in the order 1, 2, 3.
        group.hardwareList.addAll(Arrays.asList(hw(1, 3, "温度", "C01", null),
                hw(2, 3, "湿度", "C02", null), hw(3, 3, "光照", "C03", null)));
        answer("/api/v1/order_hardware", null);
        // the home screen, which opens this one, has started the live values (the host binds
        // Paho's MqttService)
        Application app = RuntimeEnvironment.getApplication();
        bindMqttService();
        MqttServiceManager.init(app);

        // drag, then back: asked, and "不保存" puts the old order back without a call
        SortActivity a = start(SortActivity.class, extras("gid", 5));
        dragFirstToLast((RecyclerView) a.findViewById(R.id.hwRecyclerView));
        // Dragging reorders the cached list at once: moving 1 past 3 turns [1, 2, 3] into [2, 3,
        // 1].
        assertEquals(Arrays.asList(2, 3, 1), ids(group.hardwareList));
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("已修改排序，是否保存？", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The negative button ("不保存") restores the order the screen started with, without sending
        // any request.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertEquals(Arrays.asList(1, 2, 3), ids(group.hardwareList));
        assertTrue(sentTo("/api/v1/order_hardware").isEmpty());

        // drag, then save from the menu: the new order is sent and the screen closes
        a = start(SortActivity.class, extras("gid", 5));
        dragFirstToLast((RecyclerView) a.findViewById(R.id.hwRecyclerView));
        // Menu item 0 saves. The body carries the gid and the ids in their new order as a JSON
        // array.
        shadowOf(a).clickMenuItem(0);
        JsonObject body = awaitSent("/api/v1/order_hardware").json();
        assertEquals(5, body.get("gid").getAsInt());
        assertEquals("[2,3,1]", body.get("orderList").toString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void valueSetIsSentToAddr2AndNonNumberRefused() {
        // A value with second address "D03". A value set on it is sent under that address.
        Hardware value = hw(7, 3, "设定温度", "C01", "D03");
        value.unit = "°C";
        group.hardwareList.add(value);
        answer("/api/v1/send_customed_cmd", null);

        ActivitySetHardwareValue a = start(ActivitySetHardwareValue.class, extras("gid", 5, "id", 7));
        assertEquals("D03", ((TextView) a.findViewById(R.id.txtAddress2)).getText().toString());
        // "12,5" uses a comma, which the screen refuses with "无效输入" and sends nothing.
        type(a, R.id.edit_set_value, "12,5");
        clickText(a, "发送");
        assertEquals("无效输入", error(a, R.id.edit_set_value));
        assertTrue(sentTo("/api/v1/send_customed_cmd").isEmpty());

        type(a, R.id.edit_set_value, "12.5");
        clickText(a, "发送");
        JsonObject body = awaitSent("/api/v1/send_customed_cmd").json();
        // devId is the device's id 11, uid is the hardware id 7, and keyValues maps "D03" to the
        // number 12.5.
        assertEquals(11, body.get("devId").getAsInt());
        assertEquals(7, body.get("uid").getAsInt());
        assertEquals(12.5, body.getAsJsonObject("keyValues").get("D03").getAsDouble(), 0);
        assertEquals("配置成功", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
