/*
 * Tests the scene screens one activity at a time. Each test fills the group cache, registers
 * server answers by path with answer(), starts an activity with Robolectric, acts on its views,
 * and checks the JSON sent to each path and whether screens finish. Activities do not start each
 * other here: next() reads the intent an activity asked to start, and start() builds that screen
 * from it by hand. setUp calls signIn() before every test, and the helpers answer, awaitSent,
 * sentTo, click, idleFor and GSON come from AppTestBase.
 */
package com.galbevo.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.Scene;
import com.galbevo.iot.model.SceneAction;
import com.galbevo.iot.ux.ActivityScene;
import com.galbevo.iot.ux.ActivitySceneActionEdit;
import com.galbevo.iot.ux.ActivitySceneEdit;
import com.galbevo.iot.ux.ActivitySceneList;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Jobs 29 and 30: scenes (list, add, rename, delete) and their actions (add, delete). */
public class ScenesTest extends AppTestBase {

    /**
     * Group id shared by the cached group, the scenes and the gid extra, so requests can be
     * checked against one number.
     */
    static final int GID = 3;

    /** The group in the cache, with edit rights and two relays and a sensor. */
    static HardwareGroup cacheGroup(int auth) {
        HardwareGroup g = new HardwareGroup();
        g.gid = GID;
        g.name = "一楼";
        g.auth = auth;
        g.hardwareList = new ArrayList<>();
        g.hardwareList.add(hw(11, "水泵", 1, 1));
        g.hardwareList.add(hw(12, "温度", 2, 0));
        g.hardwareList.add(hw(13, "卷帘", 1, 4));
        // Replaces the cache's group list with this one group, copied into an ArrayList so the
        // list can be changed later. auth comes from the caller: 7 in the tests that edit and 1 in
        // withoutEditRightsNothingIsDeleted.
        DataCache.getInstance().setGroupList(new ArrayList<>(Collections.singletonList(g)));
        return g;
    }

    static Hardware hw(int id, String name, int type, int subType) {
        Hardware h = new Hardware();
        h.id = id;
        h.name = name;
        h.type = type;
        h.subType = subType;
        return h;
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create through resume, so the returned activity is in front and its views
        // can be found.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Intent next(Activity a, Class<?> expected) {
        // Consumes the next recorded start; checking the class name ties each step to the screen
        // the previous action should open.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    static View row(Activity a, int index) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Forces a measure and layout at 720x1280 so the layout manager has row views for the
        // current adapter data.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        // Returns null if that position has no laid-out row, for example past the end of the list.
        return rv.getLayoutManager().findViewByPosition(index);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Confirms the dialog on screen with its positive button. */
    static void confirmDialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(20);
    }

    /** Picks item n of the list dialog on screen. */
    static void pickItem(int n) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Passes position n as both position and id, with no row view.
        d.getListView().performItemClick(null, n, n);
        idleFor(20);
    }

    @Before
    public void setUp() {
        signIn();
    }

    static Scene scene(int id, String name) {
        Scene s = new Scene();
        s.id = id;
        s.gid = GID;
        s.name = name;
        return s;
    }

    @Test
    public void sceneIsAddedRenamedAndDeleted() {
        cacheGroup(7);
        answer("/api/v1/scene/list", Collections.singletonList(scene(5, "回家")));
        ActivitySceneList list = start(ActivitySceneList.class,
                new Intent().putExtra("gid", GID));
        // The list request carries the gid from the start intent.
        assertEquals(GID, awaitSent("/api/v1/scene/list").json().get("gid").getAsInt());
        assertEquals("回家", text(row(list, 0), R.id.name));
        // With one scene the empty view is gone; emptyListShowsEmptyView checks the opposite case.
        assertEquals(View.GONE, list.findViewById(R.id.layout_empty).getVisibility());

        // add
        shadowOf(list).clickMenuItem(R.id.action_new);
        ActivitySceneEdit add = start(ActivitySceneEdit.class, next(list, ActivitySceneEdit.class));
        // A name made only of spaces is rejected before any request: nothing is sent and the field
        // shows an error.
        type(add, R.id.editGroup, "   ");
        click(add, R.id.btn_confirm);
        assertTrue(sentTo("/api/v1/scene/add").isEmpty());
        assertNotNull(((EditText) add.findViewById(R.id.editGroup)).getError());
        // The answer is registered before the click that sends the add request.
        answer("/api/v1/scene/add", scene(6, "离家"));
        type(add, R.id.editGroup, "离家");
        click(add, R.id.btn_confirm);
        JsonObject sent = awaitSent("/api/v1/scene/add").json();
        assertEquals(GID, sent.get("gid").getAsInt());
        assertEquals("离家", sent.get("name").getAsString());
        // A successful add finishes the edit screen; row 0 of the list is still 回家 with id 5, as
        // the checks below show.
        assertTrue(add.isFinishing());

        // open the scene from the list, rename it
        answer("/api/v1/scene/action/list", new ArrayList<>());
        // Tapping the row asks for ActivityScene, which next() picks up and start() opens.
        row(list, 0).performClick();
        ActivityScene sceneScreen = start(ActivityScene.class, next(list, ActivityScene.class));
        assertEquals("回家", ((TextView) sceneScreen.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(5, awaitSent("/api/v1/scene/action/list").json().get("sid").getAsInt());
        shadowOf(sceneScreen).clickMenuItem(R.id.action_edit);
        ActivitySceneEdit rename = start(ActivitySceneEdit.class,
                next(sceneScreen, ActivitySceneEdit.class));
        // The rename screen shows the current name before the new one is typed.
        assertEquals("回家", ((TextView) rename.findViewById(R.id.txt_group_name)).getText().toString());
        answer("/api/v1/scene/edit", scene(5, "到家"));
        type(rename, R.id.editGroup, "到家");
        click(rename, R.id.btn_confirm);
        sent = awaitSent("/api/v1/scene/edit").json();
        // Edit sends the scene's id, not the gid, together with the new name.
        assertEquals(5, sent.get("id").getAsInt());
        assertEquals("到家", sent.get("name").getAsString());
        assertTrue(rename.isFinishing());

        // delete
        answer("/api/v1/scene/delete", null);
        shadowOf(sceneScreen).clickMenuItem(R.id.action_delete);
        // Deletion is confirmed through the dialog's positive button, and success finishes the
        // scene screen.
        confirmDialog();
        assertEquals(5, awaitSent("/api/v1/scene/delete").json().get("id").getAsInt());
        assertTrue(sceneScreen.isFinishing());
    }

    @Test
    public void emptyListShowsEmptyView() {
        answer("/api/v1/scene/list", new ArrayList<>());
        ActivitySceneList list = start(ActivitySceneList.class,
                new Intent().putExtra("gid", GID));
        awaitSent("/api/v1/scene/list");
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_empty).getVisibility());
    }

    /**
     * sid is fixed at 5 to match the scene used in these tests; title is the name shown in the
     * row.
     */
    static SceneAction sceneAction(int id, String name, int hwId, int subType, int action) {
        SceneAction a = new SceneAction();
        a.id = id;
        a.sid = 5;
        a.title = name;
        a.hwId = hwId;
        a.subType = subType;
        a.action = action;
        return a;
    }

    @Test
    public void sceneActionIsAddedAndDeleted() {
        cacheGroup(7);
        answer("/api/v1/scene/action/list",
                Arrays.asList(sceneAction(21, "水泵", 11, 1, 1)));
        ActivityScene sceneScreen = start(ActivityScene.class,
                new Intent().putExtra("scene", GSON.toJson(scene(5, "回家"))));
        awaitSent("/api/v1/scene/action/list");
        assertEquals("水泵", text(row(sceneScreen, 0), R.id.name));
        // Action 1 shows 开 in the row's subtitle; withoutEditRightsNothingIsDeleted checks that
        // action 0 shows 关.
        assertEquals("开", text(row(sceneScreen, 0), R.id.sub_title_text));

        // add: only relays are offered; a curtain relay (subType 4) can also stop
        shadowOf(sceneScreen).clickMenuItem(R.id.action_new);
        Intent intent = next(sceneScreen, ActivitySceneActionEdit.class);
        assertEquals(5, intent.getIntExtra("sid", -1));
        ActivitySceneActionEdit edit = start(ActivitySceneActionEdit.class, intent);
        // Confirming before any hardware is picked puts an error on the hardware field.
        click(edit, R.id.btn_confirm);
        assertNotNull(((TextView) edit.findViewById(R.id.txt_hw_name)).getError());
        click(edit, R.id.txt_hw_name);
        AlertDialog items = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two entries are offered, and item 1 turns out to be 13, 卷帘, as the next check shows.
        assertEquals(2, items.getListView().getAdapter().getCount());
        pickItem(1);
        assertEquals("卷帘", ((TextView) edit.findViewById(R.id.txt_hw_name)).getText().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.rbtn_stop).getVisibility());
        // No action has been chosen yet, so confirming sends nothing.
        click(edit, R.id.btn_confirm);
        assertTrue(sentTo("/api/v1/scene/action/add").isEmpty());
        click(edit, R.id.rbtn_stop);
        answer("/api/v1/scene/action/add", sceneAction(22, "卷帘", 13, 4, 2));
        click(edit, R.id.btn_confirm);
        JsonObject sent = awaitSent("/api/v1/scene/action/add").json();
        assertEquals(5, sent.get("sid").getAsInt());
        assertEquals(13, sent.get("hwId").getAsInt());
        // The stop button is sent as action 2.
        assertEquals(2, sent.get("action").getAsInt());
        assertTrue(edit.isFinishing());

        // delete by tapping the row
        answer("/api/v1/scene/action/delete", null);
        // Tapping an action row asks to delete it; after confirmation action 21 is gone and the
        // adapter is empty, since the action added above never entered this list.
        row(sceneScreen, 0).performClick();
        confirmDialog();
        assertEquals(21, awaitSent("/api/v1/scene/action/delete").json().get("id").getAsInt());
        RecyclerView rv = sceneScreen.findViewById(R.id.recyclerView);
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void withoutEditRightsNothingIsDeleted() {
        cacheGroup(1);
        answer("/api/v1/scene/action/list",
                Arrays.asList(sceneAction(21, "水泵", 11, 1, 0)));
        ActivityScene sceneScreen = start(ActivityScene.class,
                new Intent().putExtra("scene", GSON.toJson(scene(5, "回家"))));
        awaitSent("/api/v1/scene/action/list");
        assertEquals("关", text(row(sceneScreen, 0), R.id.sub_title_text));
        Object before = ShadowDialog.getLatestDialog();
        row(sceneScreen, 0).performClick();
        // The same dialog object before and after the tap shows that, with auth 1, tapping a row
        // opens no dialog.
        assertTrue(before == ShadowDialog.getLatestDialog());
        // The PopupMenu only supplies an empty Menu; with auth 1 onCreateOptionsMenu adds no
        // items, so neither adding nor deleting is offered.
        Menu menu = new PopupMenu(sceneScreen, row(sceneScreen, 0)).getMenu();
        sceneScreen.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
    }
}
