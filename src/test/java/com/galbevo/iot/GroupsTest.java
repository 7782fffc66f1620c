/*
 * Robolectric tests cover the group screens: loading the group list, creating and renaming a
 * group, the group page with its device list and delete rules, and managing members' permissions
 * and the owner. Static helpers at the top build HardwareGroup, IotDevice and Intent fixtures, put
 * groups into DataCache, start activities, and find, click and read views and dialogs; DevicesTest
 * imports them too. Most helpers idle the main looper after acting, so posted UI work has run
 * before the caller asserts. Each test signs in, sets the cache and the HTTP answers, starts a
 * screen, and checks the sent JSON along with the cache and screen state that follow.
 */
package com.galbevo.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.model.GroupUser;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.galbevo.iot.ux.ActivityEditGroup;
import com.galbevo.iot.ux.ActivitySceneList;
import com.galbevo.iot.ux.AuthActivity;
import com.galbevo.iot.ux.CameraPlatformActivity;
import com.galbevo.iot.ux.GroupActivity;
import com.galbevo.iot.ux.GroupListActivity;
import com.galbevo.iot.ux.TaskListActivity;
import com.galbevo.iot.ux.TriggerListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 16 to 19: group list, new and edited group, group page, members. */
public class GroupsTest extends AppTestBase {

    // ---- helpers shared with DevicesTest ----

    static HardwareGroup group(int gid, String name, int auth, IotDevice... devices) {
        // Builds a group owned by uid 7 with an alarm number set. The devices go into a fresh
        // ArrayList, so the app can add and remove entries without touching the varargs array.
        HardwareGroup g = new HardwareGroup();
        g.gid = gid;
        g.name = name;
        g.auth = auth;
        g.uid = 7;
        g.offlineCall = "13800000001";
        g.iotDeviceList = new ArrayList<>(Arrays.asList(devices));
        return g;
    }

    static void cache(HardwareGroup... groups) {
        // A null array sets the group list to null, which the list test uses so rows can only come
        // from the server. The looper is then idled so any posted work runs before the test goes
        // on.
        DataCache.getInstance().setGroupList(groups == null ? null : new ArrayList<>(Arrays.asList(groups)));
        ShadowLooper.idleMainLooper();
    }

    static IotDevice device(int id, String mac, String name, int type, int gid) {
        IotDevice d = new IotDevice();
        d.id = id;
        d.mac = mac;
        d.name = name;
        d.type = type;
        d.gid = gid;
        return d;
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume. Idling afterwards lets work
        // posted during startup run.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** The view under root whose text is text, or null. */
    static View findText(View root, String text) {
        // Searches depth first in child order and returns the first match. The text must match
        // exactly, and isShown also requires every ancestor to be visible, so hidden views with
        // the same text are skipped.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findText(g.getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Whether the activity's window shows text (a snackbar included). */
    static boolean shows(Activity a, String text) {
        // Advances the main looper 300 ms before searching, so delayed posts such as an appearing
        // message have run.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        return findText(a.getWindow().getDecorView(), text) != null;
    }

    /** The row of a name_item_layout list that shows text, clicked. */
    static void clickRow(Activity a, int listId, String text) {
        // Only rows the RecyclerView has laid out as children are searched. Each row must contain
        // a TextView with id name, and a missing match fails the test.
        RecyclerView rv = a.findViewById(listId);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (text.contentEquals(((TextView) row.findViewById(R.id.name)).getText())) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static List<String> rows(Activity a, int listId) {
        // Reads names from laid-out children, the same way as clickRow, in on-screen order. Idling
        // first lets pending adapter updates be laid out.
        ShadowLooper.idleMainLooper();
        RecyclerView rv = a.findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    static AlertDialog dialog() {
        // Takes the most recently created dialog and fails unless it is still showing, so a
        // dismissed dialog is never returned. The cast requires the support AlertDialog.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        assertTrue("dialog not showing", d.isShowing());
        return (AlertDialog) d;
    }

    static void press(AlertDialog d, int which) {
        // The looper is idled after the click, so the button's listener and any dialog it opens
        // have run.
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks item pos of a dialog's list (plain or multi-choice). */
    static void pickItem(AlertDialog d, int pos) {
        ListView lv = d.getListView();
        // Builds the item view through the adapter, then calls performItemClick. That both toggles
        // a multi-choice item's checked state and calls the list's listener.
        View item = lv.getAdapter().getView(pos, null, lv);
        lv.performItemClick(item, pos, lv.getItemIdAtPosition(pos));
        ShadowLooper.idleMainLooper();
    }

    static String nextStarted(Activity a) {
        // Pops the next started intent from the shadow, so each started activity is reported once;
        // returns null when none is left.
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    static Intent gidIntent(Class<?> cls, int gid) {
        // The screens tested here read their group from the gid extra.
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls).putExtra("gid", gid);
    }

    @Before
    public void signedIn() {
        signIn();
    }

    // ---- job 16 ----

    @Test
    public void groupListLoadsAndOpensEditableGroup() {
        // With the cache cleared, the rows can only come from the get_group answer.
        cache((HardwareGroup[]) null);
        answer("/api/v1/get_group", Arrays.asList(group(5, "客厅", 65535), group(6, "仓库", 1)));
        GroupListActivity list = start(GroupListActivity.class, new Intent());
        assertEquals(7, awaitSent("/api/v1/get_group").json().get("uid").getAsInt());
        assertEquals(Arrays.asList("客厅", "仓库"), rows(list, R.id.recyclerView));
        assertEquals(View.GONE, list.findViewById(R.id.layout_empty).getVisibility());

        clickRow(list, R.id.recyclerView, "仓库");   // view only: refused
        assertNull(nextStarted(list));
        clickRow(list, R.id.recyclerView, "客厅");
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), next.getComponent().getClassName());
        // The group page receives the clicked group's gid.
        assertEquals(5, next.getIntExtra("gid", -1));
    }

    // ---- job 17 ----

    @Test
    public void groupIsCreatedAndRenamed() {
        cache(group(5, "客厅", 65535));
        // An intent without gid or is_update opens the screen for a new group.
        ActivityEditGroup add = start(ActivityEditGroup.class, new Intent());
        click(add, R.id.btn_ok);   // empty name refused
        // An empty name sets an error on the field, and no add request is sent.
        assertNotNull(((EditText) add.findViewById(R.id.editGroup)).getError());
        assertTrue(sentTo("/api/v1/add_group").isEmpty());

        // The server's reply, group 9, is what ends up in the cache under gid 9.
        HardwareGroup created = group(9, "卧室", 65535);
        answer("/api/v1/add_group", created);
        ((EditText) add.findViewById(R.id.editGroup)).setText("卧室");
        ((EditText) add.findViewById(R.id.edit_alarm_phone)).setText("13800000002");
        click(add, R.id.btn_ok);
        Sent s = awaitSent("/api/v1/add_group");
        assertEquals("卧室", s.json().get("name").getAsString());
        assertEquals("13800000002", s.json().get("alarmPhone").getAsString());
        assertEquals(7, s.json().get("uid").getAsInt());
        assertTrue(add.isFinishing());
        assertEquals("卧室", DataCache.getInstance().getHardwareGroup(9).name);

        answer("/api/v1/update_group", null);
        // is_update with gid 9 opens the saved group, prefilled from the cache.
        ActivityEditGroup edit = start(ActivityEditGroup.class,
                gidIntent(ActivityEditGroup.class, 9).putExtra("is_update", true));
        EditText name = edit.findViewById(R.id.editGroup);
        assertEquals("卧室", name.getText().toString());
        name.setText("主卧");
        click(edit, R.id.btn_ok);
        s = awaitSent("/api/v1/update_group");
        assertEquals(9, s.json().get("gid").getAsInt());
        assertEquals("主卧", s.json().get("name").getAsString());
        assertTrue(edit.isFinishing());
        // The rename is written back into the cache after the update request.
        assertEquals("主卧", DataCache.getInstance().getHardwareGroup(9).name);
    }

    // ---- job 18 ----

    @Test
    public void groupPageListsDevicesAndRefusesDeletingNonEmptyGroup() {
        cache(group(5, "客厅", 65535));
        // The second device has an empty name and type 3.
        answer("/api/v1/get_device", Arrays.asList(device(1, "AABBCCDDEE01", "灯控", 1, 5),
                device(2, "AABBCCDDEE02", "", 3, 5)));
        GroupActivity page = start(GroupActivity.class, gidIntent(GroupActivity.class, 5));
        // The page asks for the devices of the gid in its intent.
        assertEquals(5, awaitSent("/api/v1/get_device").json().get("gid").getAsInt());
        assertEquals("客厅", ((TextView) page.findViewById(R.id.txt_group_name)).getText().toString());
        // a device without a name shows its MAC
        assertEquals(Arrays.asList("灯控", "AABBCCDDEE02"), rows(page, R.id.recyclerView));

        // Group 5 still has devices, so delete is refused with a message and no request is sent.
        click(page, R.id.btn_delete_group);
        assertTrue(shows(page, page.getString(R.string.error_delete_none_empty_group)));
        assertTrue(sentTo("/api/v1/delete_group").isEmpty());

        // The two arrays are parallel: each button must open the screen at the same index,
        // carrying gid 5.
        int[] buttons = {R.id.btn_auth, R.id.btn_trigger, R.id.btn_task, R.id.btn_ipc_account, R.id.btn_scene};
        Class<?>[] screens = {AuthActivity.class, TriggerListActivity.class, TaskListActivity.class,
                CameraPlatformActivity.class, ActivitySceneList.class};
        for (int i = 0; i < buttons.length; i++) {
            click(page, buttons[i]);
            Intent next = shadowOf(page).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(5, next.getIntExtra("gid", -1));
        }
    }

    @Test
    public void emptyGroupIsDeletedByItsOwnerOnly() {
        // Group 6 has auth 7 instead of 65535, and its delete attempt is refused with the
        // no-rights message.
        HardwareGroup shared = group(6, "仓库", 7);
        cache(group(5, "客厅", 65535), shared);
        answer("/api/v1/get_device", new ArrayList<>());
        GroupActivity notOwner = start(GroupActivity.class, gidIntent(GroupActivity.class, 6));
        awaitSent("/api/v1/get_device");
        click(notOwner, R.id.btn_delete_group);
        assertTrue(shows(notOwner, "您无权删除该分组，请联系管理员！"));

        answer("/api/v1/delete_group", null);
        GroupActivity page = start(GroupActivity.class, gidIntent(GroupActivity.class, 5));
        // The second page load sends get_device again, so this waits for the second request.
        awaitSent("/api/v1/get_device", 2);
        click(page, R.id.btn_delete_group);
        // Deleting an empty group with full auth asks for confirmation. After it, the page
        // finishes and gid 5 leaves the cache.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, awaitSent("/api/v1/delete_group").json().get("gid").getAsInt());
        assertTrue(page.isFinishing());
        assertNull(DataCache.getInstance().getHardwareGroup(5));
        // Exactly one delete request was made.
        assertEquals(1, sentTo("/api/v1/delete_group").size());
    }

    // ---- job 19 ----

    private static GroupUser user(int uid, String name, String phone, int auth) {
        // Builds a member of group 5 with the given permission bits.
        GroupUser u = new GroupUser();
        u.uid = uid;
        u.name = name;
        u.phone = phone;
        u.auth = auth;
        u.gid = 5;
        return u;
    }

    @Test
    public void memberWithoutViewBitShowsItUncheckedAndKeepsWhatIsShown() {
        cache(group(5, "客厅", 65535));
        // The member's auth 2 lacks the view bit 1. With no name, the row shows only the phone.
        answer("/api/v1/group_user_list", Arrays.asList(user(9, "", "13900000009", 2)));
        AuthActivity auth = start(AuthActivity.class, gidIntent(AuthActivity.class, 5));
        awaitSent("/api/v1/group_user_list");
        clickRow(auth, R.id.recyclerView, "13900000009");
        AlertDialog d = dialog();
        ListView lv = d.getListView();
        // The three permission items are built through the adapter, as pickItem does, before their
        // checked states are read.
        for (int i = 0; i < 3; i++) {
            lv.getAdapter().getView(i, null, lv);
        }
        assertFalse(lv.isItemChecked(0));
        assertTrue(lv.isItemChecked(1));
        // ticking view sends view + control
        onPath("/api/v1/group_auth_add", s -> ok(user(9, "", "13900000009", s.json().get("permission").getAsInt())));
        // The reply echoes the requested permission. Ticking item 0 adds view 1 to the existing 2,
        // giving 3.
        pickItem(d, 0);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, awaitSent("/api/v1/group_auth_add").json().get("permission").getAsInt());
    }

    @Test
    public void memberIsAddedChangedRemovedAndOwnerChanged() {
        cache(group(5, "客厅", 65535));
        // The member with uid 7 has all bits set, and the change-owner button is enabled.
        answer("/api/v1/group_user_list", Arrays.asList(user(7, "测试用户", "13800000007", 0xFFFF)));
        AuthActivity auth = start(AuthActivity.class,
                gidIntent(AuthActivity.class, 5).putExtra("group_name", "客厅"));
        awaitSent("/api/v1/group_user_list");
        // A row joins name and phone with a space.
        assertEquals(Arrays.asList("测试用户 13800000007"), rows(auth, R.id.recyclerView));
        assertTrue(auth.findViewById(R.id.btn_change_owner).isEnabled());

        // add with view + control
        onPath("/api/v1/group_auth_add", s -> ok(user(s.json().has("uid") ? s.json().get("uid").getAsInt() : 9,
                "", "13900000009", s.json().get("permission").getAsInt())));
        ((EditText) auth.findViewById(R.id.edit_phone_num)).setText("13900000009");
        // The onPath reply uses the uid from the request when there is one and 9 otherwise. So
        // both the add by phone and the later change by uid get user 9 back.
        click(auth, R.id.btn_auth);
        AlertDialog d = dialog();
        // Picking item 1 sends 3. So view (1) is already ticked in a new member's dialog, and
        // control (2) is added.
        pickItem(d, 1);
        press(d, DialogInterface.BUTTON_POSITIVE);
        Sent s = awaitSent("/api/v1/group_auth_add");
        assertEquals("13900000009", s.json().get("phone").getAsString());
        assertEquals(3, s.json().get("permission").getAsInt());
        // The new member has no name, so its row shows only the phone.
        assertEquals(Arrays.asList("测试用户 13800000007", "13900000009"), rows(auth, R.id.recyclerView));

        // the owner's row can't be edited
        clickRow(auth, R.id.recyclerView, "测试用户 13800000007");
        assertTrue(shows(auth, "该用户为管理员，不可编辑"));

        // change: add edit
        clickRow(auth, R.id.recyclerView, "13900000009");
        d = dialog();
        // Item 2 adds edit to the member's 3, giving 7, and this request carries uid 9.
        pickItem(d, 2);
        press(d, DialogInterface.BUTTON_POSITIVE);
        s = awaitSent("/api/v1/group_auth_add", 2);
        assertEquals(9, s.json().get("uid").getAsInt());
        assertEquals(7, s.json().get("permission").getAsInt());
        // Still two rows: the change updates the member rather than adding another.
        assertEquals(2, rows(auth, R.id.recyclerView).size());

        // remove
        answer("/api/v1/group_auth_delete", null);
        clickRow(auth, R.id.recyclerView, "13900000009");
        // The member dialog's neutral button starts removal, then a confirmation dialog's positive
        // button sends it.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(9, awaitSent("/api/v1/group_auth_delete").json().get("uid").getAsInt());
        assertEquals(Arrays.asList("测试用户 13800000007"), rows(auth, R.id.recyclerView));

        // hand the group over
        answer("/api/v1/group_change_owner", null);
        ((EditText) auth.findViewById(R.id.edit_phone_num)).setText("13900000010");
        // The new owner is named by the phone field. After confirming, group 5 is dropped from the
        // cache and the group list opens while this screen finishes.
        click(auth, R.id.btn_change_owner);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        s = awaitSent("/api/v1/group_change_owner");
        assertEquals("13900000010", s.json().get("phone").getAsString());
        assertEquals(5, s.json().get("gid").getAsInt());
        assertNull(DataCache.getInstance().getHardwareGroup(5));
        assertEquals(GroupListActivity.class.getName(), nextStarted(auth));
        assertTrue(auth.isFinishing());
    }
}
