/*
 * Covers value triggers on one cached group: listing them by the group's device ids, creating one
 * on a humidity sensor with an alert, a call and a daily time window, then opening, editing and
 * deleting it, and managing the actions it runs. setUp signs in and replaces the cached group list
 * with the scenes' group extended by device 21 and sensor 14. Screens are chained through the
 * intents each one starts, server stubs are set before each click, and the JSON that reaches the
 * mock server is checked field by field. Time windows travel as minutes from midnight, so
 * "510-1080" is 08:30 to 18:00.
 */
package com.galbevo.iot;

import static com.galbevo.iot.ScenesTest.confirmDialog;
import static com.galbevo.iot.ScenesTest.hw;
import static com.galbevo.iot.ScenesTest.next;
import static com.galbevo.iot.ScenesTest.pickItem;
import static com.galbevo.iot.ScenesTest.row;
import static com.galbevo.iot.ScenesTest.start;
import static com.galbevo.iot.TasksTest.text;
import static com.galbevo.iot.ScenesTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.TriggerActionViewModel;
import com.galbevo.iot.model.TriggerCondition;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.galbevo.iot.ux.ActivityEditTrigger;
import com.galbevo.iot.ux.ActivityEditTriggerAction;
import com.galbevo.iot.ux.TriggerActivity;
import com.galbevo.iot.ux.TriggerListActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 34 to 36: a group's triggers, a trigger's page with its actions, the trigger editor. */
public class TriggersTest extends AppTestBase {

    /**
     * Same gid as ScenesTest, so the group built below is the one the screens look up.
     */
    static final int GID = ScenesTest.GID;

    @Before
    public void setUp() {
        signIn();
        cacheGroup();
    }

    /** The scenes' group, plus its device 21 and a humidity sensor (value hardware) on it. */
    static HardwareGroup cacheGroup() {
        // Builds on ScenesTest's group; setGroupList then replaces whatever list DataCache held
        // with this single group.
        HardwareGroup g = ScenesTest.cacheGroup(65535);
        IotDevice d = new IotDevice();
        d.id = 21;
        d.gid = GID;
        d.mac = "AA0000000021";
        d.name = "温室控制器";
        g.iotDeviceList = new ArrayList<>(Arrays.asList(d));
        // Sensor 14 is tied to device 21 through devId. That is why triggers on it send devId 21
        // and the list asks for device ids [21].
        Hardware h = hw(14, "湿度", 3, 0);
        h.devId = 21;
        h.addr = "C1";
        h.unit = "%";
        g.hardwareList.add(h);
        DataCache.getInstance().setGroupList(new ArrayList<>(Arrays.asList(g)));
        return g;
    }

    /**
     * Builds the trigger the stub returns: always sensor 14 on device 21 with condition ">", and
     * alert, call and actions all enabled. Only value and limitTime vary; a null limitTime is
     * shown as no window.
     */
    static TriggerCondition trigger(int id, String title, Number value, String limitTime) {
        TriggerCondition t = new TriggerCondition();
        t.id = id;
        t.title = title;
        t.devId = 21;
        t.hwId = 14;
        t.hwName = "湿度";
        t.condition = ">";
        t.value = value;
        t.alert = "湿度过高";
        t.alertEnabled = 1;
        t.callEnabled = 1;
        t.actionEnabled = 1;
        t.limitTime = limitTime;
        return t;
    }

    /** Clicks the view on screen that shows text. */
    static void clickText(Activity a, String text) {
        // Fails loudly instead of silently clicking nothing; the short idle afterwards lets the
        // click's work run before the next step.
        View v = findText(a.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no view shows " + text);
        }
        v.performClick();
        idleFor(20);
    }

    /**
     * Depth-first over the view tree, returning the first TextView (buttons included) whose text
     * equals the given string exactly. Children are tried in index order, so with duplicate labels
     * the earliest in the tree wins.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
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

    /** Sets the time picker on screen to h:m and confirms it. */
    static void pickTime(int h, int m) {
        // Takes the most recently shown dialog, which must be the time picker the previous click
        // opened; any other dialog type fails the cast.
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(h, m);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(20);
    }

    /**
     * One flow from an empty list to a deleted trigger, with each screen built from the intent the
     * previous one launched.
     */
    @Test
    public void triggerIsCreatedListedOpenedEditedAndDeleted() {
        answer("/api/v1/trigger/list_by_devids", new ArrayList<>());
        ActivityController<TriggerListActivity> listCtl = Robolectric.buildActivity(TriggerListActivity.class,
                new Intent().putExtra("gid", GID).putExtra("group_name", "一楼")).setup();
        TriggerListActivity list = listCtl.get();
        // the group's device ids go out as a bare array
        assertEquals("[21]", awaitSent("/api/v1/trigger/list_by_devids").body);
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_empty).getVisibility());

        // new trigger on the humidity sensor, with an alert, a phone call and 08:30-18:00
        shadowOf(list).clickMenuItem(R.id.action_new);
        // The list is paused while the editor runs. Resuming it later is what produces the second
        // list request checked below.
        listCtl.pause();
        Intent newIntent = next(list, ActivityEditTrigger.class);
        assertEquals(GID, newIntent.getIntExtra("gid", -1));
        ActivityEditTrigger edit = start(ActivityEditTrigger.class, newIntent);
        type(edit, R.id.edit_name, "湿度过高");
        click(edit, R.id.txt_hw_name);
        pickItem(1); // offered: 温度 (status), 湿度 (value)
        click(edit, R.id.txt_condition);
        // The first condition offered is ">", as the body shows.
        pickItem(0);
        type(edit, R.id.edit_value, "80");
        ((Switch) edit.findViewById(R.id.switch_alert)).setChecked(true);
        // With the alert switched on, the phone-call switch is shown and can be set.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.switch_phone_call).getVisibility());
        ((Switch) edit.findViewById(R.id.switch_phone_call)).setChecked(true);
        ((Switch) edit.findViewById(R.id.switch_action)).setChecked(true);
        type(edit, R.id.edit_alert, "湿度过高");
        // 08:30 and 18:00 become 510 and 1080 minutes (8*60+30 and 18*60), sent as limitTime
        // "510-1080".
        click(edit, R.id.btn_select_limit_time_start);
        pickTime(8, 30);
        click(edit, R.id.btn_select_limit_time_end);
        pickTime(18, 0);
        answer("/api/v1/trigger/add", trigger(60, "湿度过高", 80, "510-1080"));
        // The save control is found by its label, not by an id.
        clickText(edit, "保存");
        JsonObject sent = awaitSent("/api/v1/trigger/add").json();
        assertEquals("湿度过高", sent.get("title").getAsString());
        assertEquals(21, sent.get("devId").getAsInt());
        assertEquals(14, sent.get("hwId").getAsInt());
        assertEquals(">", sent.get("condition").getAsString());
        assertEquals(80f, sent.get("value").getAsFloat(), 0f);
        assertEquals("湿度过高", sent.get("alert").getAsString());
        assertEquals(1, sent.get("alertEnabled").getAsInt());
        assertEquals(1, sent.get("callEnabled").getAsInt());
        assertEquals(1, sent.get("actionEnabled").getAsInt());
        assertEquals("510-1080", sent.get("limitTime").getAsString());
        assertTrue(edit.isFinishing());

        // the saved trigger's page
        answer("/api/v1/trigger/action/get", new ArrayList<>());
        // The page opens on the stub's trigger 60 and loads its actions by triggerId. The
        // condition line joins condition and value, and 510-1080 is shown as 08:30-18:00.
        TriggerActivity page = start(TriggerActivity.class, next(edit, TriggerActivity.class));
        assertEquals(60, awaitSent("/api/v1/trigger/action/get").json().get("triggerId").getAsInt());
        assertEquals("湿度过高", text(page, R.id.txt_title));
        assertEquals("湿度", text(page, R.id.txt_hw_name));
        assertEquals("> 80", text(page, R.id.txt_condition));
        assertEquals("08:30-18:00", text(page, R.id.txt_time_limit));
        // Finishing the page returns to the list, whose stub now returns the saved trigger.
        page.finish();

        // back in the list, which reloads and opens the trigger
        answer("/api/v1/trigger/list_by_devids", Arrays.asList(trigger(60, "湿度过高", 80, "510-1080")));
        listCtl.resume();
        awaitSent("/api/v1/trigger/list_by_devids", 2);
        assertEquals(View.GONE, list.findViewById(R.id.layout_empty).getVisibility());
        assertEquals("湿度过高", text(row(list, 0), R.id.name));
        // The row subtitle is the hardware name, the condition and the value.
        assertEquals("湿度 > 80", text(row(list, 0), R.id.sub_title_text));
        row(list, 0).performClick();
        Intent open = next(list, TriggerActivity.class);
        assertEquals(GID, open.getIntExtra("gid", -1));
        page = start(TriggerActivity.class, open);
        assertEquals("湿度过高", text(page, R.id.txt_title));

        // edit: the editor opens filled in; the device and time window are kept
        shadowOf(page).clickMenuItem(R.id.action_edit);
        // The editor opens from the page filled with title, hardware, value and window start. Only
        // the value changes, yet id 60, devId 21 and limitTime 510-1080 must still be sent.
        ActivityEditTrigger update = start(ActivityEditTrigger.class, next(page, ActivityEditTrigger.class));
        assertEquals("湿度过高", text(update, R.id.edit_name));
        assertEquals("湿度", text(update, R.id.txt_hw_name));
        assertEquals("80", text(update, R.id.edit_value));
        assertEquals("08:30", text(update, R.id.btn_select_limit_time_start));
        type(update, R.id.edit_value, "85");
        answer("/api/v1/trigger/update", trigger(60, "湿度过高", 85, "510-1080"));
        clickText(update, "保存");
        sent = awaitSent("/api/v1/trigger/update").json();
        assertEquals(60, sent.get("id").getAsInt());
        assertEquals(21, sent.get("devId").getAsInt());
        assertEquals(85f, sent.get("value").getAsFloat(), 0f);
        assertEquals("510-1080", sent.get("limitTime").getAsString());
        // The page reopened after the update shows the new value.
        page = start(TriggerActivity.class, next(update, TriggerActivity.class));
        assertEquals("> 85", text(page, R.id.txt_condition));

        // delete, after the confirmation
        answer("/api/v1/trigger/delete", null);
        // The delete request goes out only after the dialog is confirmed, and the page then
        // finishes.
        shadowOf(page).clickMenuItem(R.id.action_delete);
        confirmDialog();
        assertEquals(60, awaitSent("/api/v1/trigger/delete").json().get("id").getAsInt());
        assertTrue(page.isFinishing());
    }

    /**
     * Trigger actions carry triggerId 60 and taskId -1, the reverse of the task actions in
     * TasksTest; action 1 shows as 开 and 0 as 关.
     */
    static TriggerActionViewModel action(int id, int action, int enabled) {
        TriggerActionViewModel a = new TriggerActionViewModel();
        a.id = id;
        a.hwId = 11;
        a.hwName = "水泵";
        a.action = action;
        a.enabled = enabled;
        a.subType = 1;
        a.taskId = -1;
        a.triggerId = 60;
        return a;
    }

    /**
     * The page takes the trigger as a JSON extra, and its null limitTime is shown as 不限. With its
     * one action enabled, only "all off" is offered.
     */
    @Test
    public void triggerActionsAreAddedEditedDeletedAndSwitchedAll() {
        answer("/api/v1/trigger/action/get", Arrays.asList(action(71, 1, 1)));
        TriggerActivity page = start(TriggerActivity.class, new Intent().putExtra("gid", GID)
                .putExtra("trigger", GSON.toJson(trigger(60, "湿度过高", 80, null))));
        awaitSent("/api/v1/trigger/action/get");
        assertEquals("不限", text(page, R.id.txt_time_limit));
        assertEquals("水泵", text(row(page, 0), R.id.name));
        assertEquals("开", text(row(page, 0), R.id.sub_title_text));
        assertEquals(View.GONE, page.findViewById(R.id.btn_enable_all_actions).getVisibility());

        // add
        shadowOf(page).clickMenuItem(R.id.action_new);
        // The add request is started for a result and carries both the trigger id and the gid. The
        // body then names triggerId 60 and taskId -1.
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(60, request.intent.getIntExtra("trigger_id", -1));
        assertEquals(GID, request.intent.getIntExtra("gid", -1));
        ActivityEditTriggerAction add = start(ActivityEditTriggerAction.class, request.intent);
        click(add, R.id.txt_hw_name);
        pickItem(0);
        click(add, R.id.rbtn_off);
        answer("/api/v1/trigger/action/add", action(72, 0, 1));
        click(add, R.id.btn_confirm);
        JsonObject sent = awaitSent("/api/v1/trigger/action/add").json();
        assertEquals(60, sent.get("triggerId").getAsInt());
        assertEquals(-1, sent.get("taskId").getAsInt());
        assertEquals(11, sent.get("hwId").getAsInt());
        assertEquals(0, sent.get("action").getAsInt());
        // The stub is swapped before the result is delivered, so the reload shows both actions and
        // row 1 is the new one, switched off.
        answer("/api/v1/trigger/action/get", Arrays.asList(action(71, 1, 1), action(72, 0, 1)));
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, null);
        awaitSent("/api/v1/trigger/action/get", 2);
        assertEquals("关", text(row(page, 1), R.id.sub_title_text));

        // edit: the row opens the editor on that action
        row(page, 1).performClick();
        // Tapping row 1 opens the editor on action 72 with the same trigger id; switching it to on
        // sends action 1.
        Intent editIntent = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(60, editIntent.getIntExtra("trigger_id", -1));
        ActivityEditTriggerAction edit = start(ActivityEditTriggerAction.class, editIntent);
        click(edit, R.id.rbtn_on);
        answer("/api/v1/trigger/action/update", action(72, 1, 1));
        click(edit, R.id.btn_confirm);
        sent = awaitSent("/api/v1/trigger/action/update").json();
        assertEquals(72, sent.get("id").getAsInt());
        assertEquals(60, sent.get("triggerId").getAsInt());
        assertEquals(1, sent.get("action").getAsInt());

        // delete
        ActivityEditTriggerAction del = start(ActivityEditTriggerAction.class, editIntent);
        // A second editor on the same intent deletes action 72 once the dialog is confirmed.
        answer("/api/v1/trigger/action/delete", null);
        click(del, R.id.btn_delete);
        confirmDialog();
        assertEquals(72, awaitSent("/api/v1/trigger/action/delete").json().get("id").getAsInt());

        // all off, then all on
        answer("/api/v1/trigger/action_enable", Arrays.asList(action(71, 1, 0)));
        // All off sends triggerId 60 with enabled 0. The page replaces its list with the reply, so
        // the adapter drops to one row without the deleted 72, and the buttons swap. All on is the
        // second such request and re-enables row 0.
        click(page, R.id.btn_disable_all_actions);
        sent = awaitSent("/api/v1/trigger/action_enable").json();
        assertEquals(60, sent.get("triggerId").getAsInt());
        assertEquals(0, sent.get("enabled").getAsInt());
        assertEquals(1, ((android.support.v7.widget.RecyclerView) page.findViewById(R.id.recyclerView))
                .getAdapter().getItemCount());
        assertFalse(row(page, 0).findViewById(R.id.iv_enabled).isEnabled());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_enable_all_actions).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btn_disable_all_actions).getVisibility());
        answer("/api/v1/trigger/action_enable", Arrays.asList(action(71, 1, 1)));
        click(page, R.id.btn_enable_all_actions);
        assertEquals(1, awaitSent("/api/v1/trigger/action_enable", 2).json().get("enabled").getAsInt());
        assertTrue(row(page, 0).findViewById(R.id.iv_enabled).isEnabled());
    }

    /**
     * Saving with no hardware puts 不能为空 on the hardware field and sends nothing; choosing the
     * sensor clears that error. A window whose start and end are both 08:30 is empty and is
     * refused too: after idling, no add request has arrived and the editor is still open.
     */
    @Test
    public void triggerWithoutHardwareOrWithAnEmptyTimeWindowIsRefused() {
        ActivityEditTrigger edit = start(ActivityEditTrigger.class, new Intent().putExtra("gid", GID));
        type(edit, R.id.edit_name, "湿度过高");
        type(edit, R.id.edit_value, "80");
        clickText(edit, "保存");
        assertEquals("不能为空", String.valueOf(((TextView) edit.findViewById(R.id.txt_hw_name)).getError()));

        click(edit, R.id.txt_hw_name);
        pickItem(1);
        assertNull(((TextView) edit.findViewById(R.id.txt_hw_name)).getError());
        click(edit, R.id.btn_select_limit_time_start);
        pickTime(8, 30);
        click(edit, R.id.btn_select_limit_time_end);
        pickTime(8, 30);
        clickText(edit, "保存");
        idleFor(100);
        assertTrue(sentTo("/api/v1/trigger/add").isEmpty());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void incompleteValueAndStopOfOtherHardwareAreRefused() {
        ActivityEditTrigger edit = start(ActivityEditTrigger.class, new Intent().putExtra("gid", GID));
        type(edit, R.id.edit_name, "湿度过高");
        click(edit, R.id.txt_hw_name);
        pickItem(1);
        // A lone "." in the value field is refused with 无效输入 instead of being sent.
        type(edit, R.id.edit_value, ".");
        clickText(edit, "保存");
        assertEquals("无效输入", String.valueOf(((TextView) edit.findViewById(R.id.edit_value)).getError()));

        // stop, picked on the roller (subType 4), is not offered for the pump picked after it
        ActivityEditTriggerAction add = start(ActivityEditTriggerAction.class,
                new Intent().putExtra("trigger_id", 60).putExtra("gid", GID));
        click(add, R.id.txt_hw_name);
        pickItem(1);
        // Stop is chosen for the hardware at index 1. Picking index 0 afterwards must drop that
        // choice, so confirming shows 请选择要执行的动作.
        click(add, R.id.rbtn_stop);
        click(add, R.id.txt_hw_name);
        pickItem(0);
        click(add, R.id.btn_confirm);
        assertTrue(GroupsTest.shows(add, "请选择要执行的动作"));
    }
}
