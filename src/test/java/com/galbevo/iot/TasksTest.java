/*
 * Exercises timed tasks end to end: the group's task list, the task editor, the cron picker it
 * opens for a result, the task's page, the actions attached to a task, and the cron-to-Chinese
 * description those screens show. setUp signs in and caches the scenes' group before each test.
 * Screens are started one after another from the intents the previous screen launched, and results
 * of activities started for a result are fed back by hand through receiveResult. Each server call
 * is stubbed with answer before the click that sends it, then checked through the captured JSON
 * body.
 */
package com.galbevo.iot;

import static com.galbevo.iot.ScenesTest.cacheGroup;
import static com.galbevo.iot.ScenesTest.confirmDialog;
import static com.galbevo.iot.ScenesTest.next;
import static com.galbevo.iot.ScenesTest.pickItem;
import static com.galbevo.iot.ScenesTest.row;
import static com.galbevo.iot.ScenesTest.start;
import static com.galbevo.iot.ScenesTest.type;
import static com.galbevo.iot.utils.CronTranslation.CronTranslation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.galbevo.iot.model.TimedTask;
import com.galbevo.iot.model.TriggerActionViewModel;
import com.galbevo.iot.ux.ActivityEditTask;
import com.galbevo.iot.ux.ActivityEditTriggerAction;
import com.galbevo.iot.ux.CronActivity;
import com.galbevo.iot.ux.TaskActivity;
import com.galbevo.iot.ux.TaskListActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 31 to 33: timed tasks, the task editor with its cron screen, and the task's actions. */
public class TasksTest extends AppTestBase {

    /**
     * Taken from ScenesTest so that the cached group and the gid sent in requests agree.
     */
    static final int GID = ScenesTest.GID;
    /**
     * Seven fields, seconds first and year last: second 0, minutes 0 and 30, hour 8, no day of
     * month, any month, weekdays 2 to 6 (1 is Sunday), any year. The cron screen must produce
     * exactly this from the clicks in the first test.
     */
    static final String CRON = "0 0,30 8 ? * 2,3,4,5,6 *";

    @Before
    public void setUp() {
        signIn();
        cacheGroup(7);
    }

    /**
     * Reads the current text of a TextView by id. It serves labels and EditTexts alike, since
     * EditText is a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View parent, int id) {
        return ScenesTest.text(parent, id);
    }

    /**
     * Ticks or unticks the index-th child of a grid of check boxes. The index is the cron value
     * itself: index 30 of the minute grid is minute 30, and index 8 of the hour grid is hour 8.
     */
    static void check(Activity a, int gridId, int index, boolean checked) {
        ((CompoundButton) ((ViewGroup) a.findViewById(gridId)).getChildAt(index)).setChecked(checked);
    }

    /**
     * Selects a tab of the screen's TabLayout, which switches the field group the cron screen
     * shows.
     */
    static void tab(Activity a, int position) {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(position).select();
    }

    /**
     * Builds the task the stubbed server returns; enabled is 1 or 0.
     */
    static TimedTask task(int id, String title, String cron, int enabled) {
        TimedTask t = new TimedTask();
        t.id = id;
        t.gid = GID;
        t.title = title;
        t.cron = cron;
        t.enabled = enabled;
        return t;
    }

    /**
     * Creates a new task through the cron screen, then covers the task's page, an edit and a
     * delete. It is one flow because each step starts from the intent the previous screen
     * launched.
     */
    @Test
    public void taskIsCreatedWithCronShownEditedAndDeleted() {
        answer("/api/v1/task/list", new ArrayList<>());
        TaskListActivity list = start(TaskListActivity.class,
                new Intent().putExtra("gid", GID).putExtra("group_name", "一楼"));
        assertEquals(GID, awaitSent("/api/v1/task/list").json().get("gid").getAsInt());
        assertEquals("一楼", text(list, R.id.txt_group_name));
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_empty).getVisibility());

        // new task: an empty title or no time is refused
        shadowOf(list).clickMenuItem(R.id.action_new);
        ActivityEditTask edit = start(ActivityEditTask.class, next(list, ActivityEditTask.class));
        // Two refusals come before anything is sent: first with the title empty, then with a title
        // but no time. The empty sent list proves that neither reached /task/add.
        click(edit, R.id.btn_confirm);
        type(edit, R.id.edit_title, "上班开灯");
        click(edit, R.id.btn_confirm);
        assertTrue(sentTo("/api/v1/task/add").isEmpty());

        // the time, chosen in CronActivity
        click(edit, R.id.txt_time);
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(CronActivity.class.getName(), request.intent.getComponent().getClassName());
        // A new task passes no cron, so the picker starts from its default, described as every
        // day, every hour and every minute.
        assertNull(request.intent.getStringExtra("cron"));
        CronActivity cron = start(CronActivity.class, request.intent);
        assertEquals("每天 每小时 每分钟", text(cron, R.id.txt_description));
        click(cron, R.id.rbtn_min_spec);
        // Only minute 30 is ticked, yet the result has minutes "0,30", so minute 0 is already
        // ticked after switching to specific minutes. Hours are handled the other way: 8 is ticked
        // and the preticked 0 must be unticked, leaving "8".
        check(cron, R.id.gl_min, 30, true);
        tab(cron, 1);
        click(cron, R.id.rbtn_hour_spec);
        check(cron, R.id.gl_hour, 8, true);
        check(cron, R.id.gl_hour, 0, false);
        // Tab 2 hides the hour group and shows the day group.
        tab(cron, 2);
        assertEquals(View.GONE, cron.findViewById(R.id.group_hour).getVisibility());
        assertEquals(View.VISIBLE, cron.findViewById(R.id.group_day).getVisibility());
        click(cron, R.id.rbtn_weekday_spec);
        // Weekday index i stands for cron day i+1. Ticking 1 to 5 and unticking 0 therefore gives
        // "2,3,4,5,6", Monday to Friday, matching the words below.
        for (int i = 1; i <= 5; i++) {
            check(cron, R.id.gl_weekdays, i, true);
        }
        check(cron, R.id.gl_weekdays, 0, false);
        String words = "每周一、周二、周三、周四、周五 8时 0、30分";
        assertEquals(words, text(cron, R.id.txt_description));
        click(cron, R.id.btn_confirm);
        Intent result = shadowOf(cron).getResultIntent();
        assertEquals(CRON, result.getStringExtra("cron"));
        // The editor is handed the picker's result by hand and then shows the same description the
        // picker showed.
        shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(words, text(edit, R.id.txt_time));

        // The stub returns the saved task with id 40. That id, not anything typed, is what the
        // task page is opened with below.
        answer("/api/v1/task/add", task(40, "上班开灯", CRON, 1));
        click(edit, R.id.btn_confirm);
        JsonObject sent = awaitSent("/api/v1/task/add").json();
        assertEquals(GID, sent.get("gid").getAsInt());
        assertEquals("上班开灯", sent.get("title").getAsString());
        assertEquals(CRON, sent.get("cron").getAsString());
        assertEquals(1, sent.get("enabled").getAsInt());
        assertTrue(edit.isFinishing());

        // the task screen shows the saved task
        answer("/api/v1/trigger/action/get", new ArrayList<>());
        Intent shown = next(edit, TaskActivity.class);
        assertEquals(40, shown.getIntExtra("id", 0));
        // Kept as a controller so the later edit can deliver a new intent to this same page
        // instead of starting another.
        ActivityController<TaskActivity> ctl = Robolectric.buildActivity(TaskActivity.class, shown).setup();
        TaskActivity taskScreen = ctl.get();
        assertEquals(40, awaitSent("/api/v1/trigger/action/get").json().get("taskId").getAsInt());
        assertEquals("上班开灯", text(taskScreen, R.id.txt_title));
        assertEquals(words, text(taskScreen, R.id.txt_time));
        // enabled 1 is shown as 是.
        assertEquals("是", text(taskScreen, R.id.txt_action_enabled));

        // edit: the cron screen opens on the saved time; the screen shows the new values
        shadowOf(taskScreen).clickMenuItem(R.id.action_edit);
        ActivityEditTask update = start(ActivityEditTask.class, next(taskScreen, ActivityEditTask.class));
        assertEquals("上班开灯", text(update, R.id.edit_title));
        assertEquals(words, text(update, R.id.txt_time));
        // Reopening the picker with the saved cron must rebuild the same ticks: its description
        // matches, and confirming without changes returns CRON.
        click(update, R.id.txt_time);
        Intent again = shadowOf(update).getNextStartedActivityForResult().intent;
        CronActivity reopened = start(CronActivity.class, again);
        assertEquals(words, text(reopened, R.id.txt_description));
        click(reopened, R.id.btn_confirm);
        assertEquals(CRON, shadowOf(reopened).getResultIntent().getStringExtra("cron"));

        // The title changes and the switch is turned off, so the update carries enabled 0 while
        // keeping id 40 and the cron.
        type(update, R.id.edit_title, "上班关灯");
        ((Switch) update.findViewById(R.id.switch_enabled)).setChecked(false);
        answer("/api/v1/task/update", task(40, "上班关灯", CRON, 0));
        click(update, R.id.btn_confirm);
        sent = awaitSent("/api/v1/task/update").json();
        assertEquals(40, sent.get("id").getAsInt());
        assertEquals("上班关灯", sent.get("title").getAsString());
        assertEquals(0, sent.get("enabled").getAsInt());
        assertEquals(CRON, sent.get("cron").getAsString());
        // newIntent hands the updated task to the existing page, which must refresh its title and
        // show 否 for enabled 0.
        ctl.newIntent(next(update, TaskActivity.class));
        assertEquals("上班关灯", text(taskScreen, R.id.txt_title));
        assertEquals("否", text(taskScreen, R.id.txt_action_enabled));

        // delete
        answer("/api/v1/task/delete", null);
        // The delete request goes out only once the dialog is confirmed, and the page finishes
        // after it.
        shadowOf(taskScreen).clickMenuItem(R.id.action_delete);
        confirmDialog();
        assertEquals(40, awaitSent("/api/v1/task/delete").json().get("id").getAsInt());
        assertTrue(taskScreen.isFinishing());
    }

    /**
     * Task actions carry taskId 40 and triggerId -1. The builder in TriggersTest does the reverse,
     * so -1 fills the owner a given action does not belong to.
     */
    static TriggerActionViewModel action(int id, String hwName, int hwId, int action, int enabled) {
        TriggerActionViewModel a = new TriggerActionViewModel();
        a.id = id;
        a.hwId = hwId;
        a.hwName = hwName;
        a.action = action;
        a.enabled = enabled;
        a.subType = 1;
        a.taskId = 40;
        a.triggerId = -1;
        return a;
    }

    /**
     * Starts the task page from extras alone, with one enabled action 51 that switches hardware 11
     * on (shown as 开). While every action is enabled, only the "all off" button is offered.
     */
    @Test
    public void taskActionsAreAddedEditedDeletedAndSwitchedAll() {
        answer("/api/v1/trigger/action/get", Arrays.asList(action(51, "水泵", 11, 1, 1)));
        TaskActivity taskScreen = start(TaskActivity.class, new Intent().putExtra("gid", GID)
                .putExtra("id", 40).putExtra("cron", CRON).putExtra("enabled", 1)
                .putExtra("title", "上班开灯"));
        awaitSent("/api/v1/trigger/action/get");
        assertEquals("水泵", text(row(taskScreen, 0), R.id.name));
        assertEquals("开", text(row(taskScreen, 0), R.id.sub_title_text));
        // all actions on: only "all off" is offered
        assertEquals(View.GONE, taskScreen.findViewById(R.id.btn_enable_all_actions).getVisibility());
        assertEquals(View.VISIBLE, taskScreen.findViewById(R.id.btn_disable_all_actions).getVisibility());

        // add
        shadowOf(taskScreen).clickMenuItem(R.id.action_new);
        // The add request is started for a result and carries the task id; the new editor hides
        // delete.
        ShadowActivity.IntentForResult request = shadowOf(taskScreen).getNextStartedActivityForResult();
        assertEquals(40, request.intent.getIntExtra("task_id", -1));
        ActivityEditTriggerAction add = start(ActivityEditTriggerAction.class, request.intent);
        assertEquals(View.GONE, add.findViewById(R.id.btn_delete).getVisibility());
        click(add, R.id.txt_hw_name);
        pickItem(0);
        // Off gives action 0 and the trigger mode gives mode 1 in the body; enabled comes out as 1
        // without being touched.
        click(add, R.id.rbtn_off);
        click(add, R.id.rbtn_mode_trigger);
        answer("/api/v1/trigger/action/add", action(53, "水泵", 11, 0, 1));
        click(add, R.id.btn_confirm);
        JsonObject sent = awaitSent("/api/v1/trigger/action/add").json();
        assertEquals(40, sent.get("taskId").getAsInt());
        assertEquals(-1, sent.get("triggerId").getAsInt());
        assertEquals(11, sent.get("hwId").getAsInt());
        assertEquals(0, sent.get("action").getAsInt());
        assertEquals(1, sent.get("enabled").getAsInt());
        assertEquals(1, sent.get("mode").getAsInt());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Returning RESULT_OK to the page makes it reload its actions, seen as the second request
        // to /trigger/action/get. The stub was not changed, so the reloaded list still holds only
        // action 51.
        shadowOf(taskScreen).receiveResult(request.intent, Activity.RESULT_OK, null);
        awaitSent("/api/v1/trigger/action/get", 2);

        // edit: tapping the row opens it filled in
        row(taskScreen, 0).performClick();
        Intent editIntent = shadowOf(taskScreen).getNextStartedActivityForResult().intent;
        ActivityEditTriggerAction edit = start(ActivityEditTriggerAction.class, editIntent);
        assertEquals("水泵", text(edit, R.id.txt_hw_name));
        assertTrue(((CompoundButton) edit.findViewById(R.id.rbtn_on)).isChecked());
        assertTrue(((CompoundButton) edit.findViewById(R.id.rbtn_mode_keep)).isChecked());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_delete).getVisibility());
        // Choosing off and clearing the switch makes the update send action 0 and enabled 0, with
        // the same id and task id.
        click(edit, R.id.rbtn_off);
        ((Switch) edit.findViewById(R.id.switch_action)).setChecked(false);
        answer("/api/v1/trigger/action/update", action(51, "水泵", 11, 0, 0));
        click(edit, R.id.btn_confirm);
        sent = awaitSent("/api/v1/trigger/action/update").json();
        assertEquals(51, sent.get("id").getAsInt());
        assertEquals(40, sent.get("taskId").getAsInt());
        assertEquals(0, sent.get("action").getAsInt());
        assertEquals(0, sent.get("enabled").getAsInt());

        // delete
        ActivityEditTriggerAction del = start(ActivityEditTriggerAction.class, editIntent);
        // A second editor on the same intent deletes action 51, confirming through a dialog and
        // finishing after the reply.
        answer("/api/v1/trigger/action/delete", null);
        click(del, R.id.btn_delete);
        confirmDialog();
        assertEquals(51, awaitSent("/api/v1/trigger/action/delete").json().get("id").getAsInt());
        assertTrue(del.isFinishing());

        // all off, then all on
        answer("/api/v1/trigger/action_enable", Arrays.asList(action(51, "水泵", 11, 1, 0)));
        // All off sends the task id with enabled 0. The page redraws from the list the server
        // returns, so row 0's icon is disabled and the two buttons swap. All on is the second such
        // request, with enabled 1, and swaps them back.
        click(taskScreen, R.id.btn_disable_all_actions);
        sent = awaitSent("/api/v1/trigger/action_enable").json();
        assertEquals(40, sent.get("taskId").getAsInt());
        assertEquals(0, sent.get("enabled").getAsInt());
        assertFalse(row(taskScreen, 0).findViewById(R.id.iv_enabled).isEnabled());
        assertEquals(View.VISIBLE, taskScreen.findViewById(R.id.btn_enable_all_actions).getVisibility());
        assertEquals(View.GONE, taskScreen.findViewById(R.id.btn_disable_all_actions).getVisibility());
        answer("/api/v1/trigger/action_enable", Arrays.asList(action(51, "水泵", 11, 1, 1)));
        click(taskScreen, R.id.btn_enable_all_actions);
        assertEquals(1, awaitSent("/api/v1/trigger/action_enable", 2).json().get("enabled").getAsInt());
        assertTrue(row(taskScreen, 0).findViewById(R.id.iv_enabled).isEnabled());
        assertEquals(View.GONE, taskScreen.findViewById(R.id.btn_enable_all_actions).getVisibility());
    }

    @Test
    public void cronRangeAndStepTypedAfterChoosingThemAreSaved() {
        CronActivity cron = start(CronActivity.class, new Intent());
        // Range and step modes read their numbers from the text fields: minutes 10 to 20 and every
        // 2 hours from 8 become "10-20" and "8/2". The untouched day, month, weekday and year
        // fields come out as "* * ? *".
        click(cron, R.id.rbtn_in_minutes);
        type(cron, R.id.edit_min_start, "10");
        type(cron, R.id.edit_min_end, "20");
        click(cron, R.id.rbtn_hour_round);
        type(cron, R.id.edit_hour_round_start, "8");
        type(cron, R.id.edit_hour_round, "2");
        click(cron, R.id.btn_confirm);
        assertEquals("0 10-20 8/2 * * ? *", shadowOf(cron).getResultIntent().getStringExtra("cron"));

        // a range saved with its end left empty opens again as it was
        CronActivity reopened = start(CronActivity.class, new Intent().putExtra("cron", "0 10- 8/ * * ? *"));
        // The start value 10 is parsed back into its field. Confirming without changes writes the
        // half-typed "10-" and "8/" out as they were.
        assertEquals("10", text(reopened, R.id.edit_min_start));
        click(reopened, R.id.btn_confirm);
        assertEquals("0 10- 8/ * * ? *", shadowOf(reopened).getResultIntent().getStringExtra("cron"));
    }

    @Test
    public void cronReadInChinese() {
        assertEquals("", CronTranslation(null));
        assertEquals("", CronTranslation(" "));
        assertEquals("每天 8时 30分", CronTranslation("0 30 8 * * ? *"));
        // ranges and steps
        assertEquals("每天 8时到18时 从0分起每15分钟", CronTranslation("0 0/15 8-18 * * ? *"));
        assertEquals("每天 每2小时 0分", CronTranslation("0 0 */2 * * ? *"));
        // day of month, month and year
        assertEquals("2030年 1、7月 1、15日 0时 0分", CronTranslation("0 0 0 1,15 1,7 ? 2030"));
        assertEquals("每月 从1日起每5天 9时 0分", CronTranslation("0 0 9 1/5 * ? *"));
        // weekdays: 1 is Sunday; "?" for no day of month
        assertEquals("每周一到周五 7时 0分", CronTranslation("0 0 7 ? * 2-6 *"));
        assertEquals("每周日、周六 7时 0分", CronTranslation("0 0 7 ? * 1,7 *"));
        assertEquals("每天 每小时 每分钟 每秒", CronTranslation("* * * * * ? *"));
        // fields still being edited in CronActivity
        assertEquals("每天 每小时 5分到…分", CronTranslation("0 5- * * * ? *"));
        assertEquals("每天 每小时 每…分钟", CronTranslation("0 / * * * ? *"));
        assertEquals("每天 8时 每分钟", CronTranslation("0 * 8 *"));
    }
}
