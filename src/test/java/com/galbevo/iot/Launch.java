/*
 * Drives the whole app inside one Robolectric test. launch() prepares the host side, starts the
 * launcher activity, then replays each step through play(), and settle() runs the main looper
 * between steps. The controller stack and the services map are the shared state: start() pushes or
 * reuses controllers, settle() removes finished ones and hands results to the new top, and top()
 * reads the newest unfinished entry. find() looks for step targets only in the windows reachable()
 * returns. shot() and printTexts() report the last screen from a finally block, so they also run
 * when a step throws.
 */
package com.galbevo.iot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone around the app, under Robolectric: starts the application and the manifest's
 * MAIN/LAUNCHER activity, does the host's part (permissions, Wi-Fi, binding Paho's MqttService,
 * running the services the app starts), follows the activities the app starts, and plays the
 * steps of -Dlaunch.steps (separated by ";"): click:ID, click:text=TEXT or click:desc=DESCRIPTION,
 * longclick:..., type:ID=TEXT (or type:ID=<FILE, the file's content at that step), item:ID=N (a
 * list row; item:class=RecyclerView=N for a list without id), drag:ID=F>T (long-press row F, drop
 * it on row T), menu:ID (an options menu item), back, wait:MS, shot:FILE, broadcast:ACTION (a
 * system broadcast, e.g. android.intent.action.SCREEN_ON). At the end it writes the screen to
 * target/screen.png (or -Dlaunch.shot) and prints the visible texts, the last toast and the posted
 * notifications. Steps reach only the top activity's window and the dialogs and popups above it
 * (and, while a drawer is open, that drawer alone), as a phone's taps do. Not run by mvn test:
 * mvn -q test -Dtest=Launch -Dlaunch.steps=... plus the settings that point the app at stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * Controllers in start order; the last unfinished one is the foreground activity. settle()
     * removes entries once their activity finishes, so the list can become empty and top() can
     * return null.
     */
    private final List<ActivityController<?>> stack = new ArrayList<>();
    /**
     * One running instance per started service class, so later starts of the same class reach the
     * instance already created instead of building another.
     */
    private final java.util.Map<Class<?>, Service> services = new java.util.HashMap<>();
    private Application app;

    @Test
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before start(), so the launcher activity's first callbacks already see granted
        // permissions, a connected Wi-Fi network and a bindable MqttService.
        hostPart();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // get(0) takes the first match; if the package declares no MAIN/LAUNCHER activity it
        // throws IndexOutOfBoundsException before anything starts.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, info.activityInfo.name);
        start(main);
        String steps = System.getProperty("launch.steps", "");
        try {
            // An empty launch.steps splits into one empty element, which the isEmpty check skips,
            // so only the final settle runs.
            for (String step : steps.split(";")) {
                step = step.trim();
                if (!step.isEmpty()) {
                    System.out.println("> " + step);
                    play(step);
                    // Each step gets 1.5 s of looper time so that activities or services it
                    // started and its delayed work are handled before the next step looks up
                    // views.
                    settle(1500);
                }
            }
            settle(1500);
        } finally {
            shot(System.getProperty("launch.shot", "target/screen.png"));
            printTexts();
        }
    }

    private void hostPart() {
        String[] permissions;
        try {
            permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        if (permissions != null) {
            // Grants every permission the manifest requests, so the app's runtime permission
            // checks pass.
            shadowOf(app).grantPermissions(permissions);
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network to ConnectivityManager queries.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        // DhcpInfo is set on the WifiManager shadow so code that reads the gateway and netmask
        // gets these values instead of zeros.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf(wm).setDhcpInfo(dhcp);
        // One MqttService is created here, and its binder is registered so any bindService call
        // for that component connects to this same instance.
        Service mqtt = Robolectric.buildService(org.eclipse.paho.android.service.MqttService.class)
                .create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, org.eclipse.paho.android.service.MqttService.class),
                mqtt.onBind(new Intent()));
        // Creates the DCIM folder under the shadow external storage directory so code writing
        // there finds it in place.
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
    }

    /**
     * Walks from the newest controller down and skips activities that are finishing or destroyed
     * but not yet removed by settle(); returns null when none is left.
     */
    private Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = (Activity) stack.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /**
     * Two paths: if both CLEAR_TOP and SINGLE_TOP are set and a live instance of the class is on
     * the stack, the activities above it are finished and it receives onNewIntent; otherwise a new
     * controller is pushed and set up, and the previous top is paused and stopped.
     */
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity before = top();
        int top = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // The flag test is part of the loop condition, so without both flags the loop never runs;
        // e.g. with only CLEAR_TOP, (flags & top) != top and a new instance is built.
        for (int i = stack.size() - 1; i >= 0 && (intent.getFlags() & top) == top; i--) {
            if (stack.get(i).get().getClass() == cls && !((Activity) stack.get(i).get()).isFinishing()) {
                // clear top, single top: the ones above it close and it gets the intent
                for (int j = stack.size() - 1; j > i; j--) {
                    ((Activity) stack.get(j).get()).finish();
                }
                // The activities above are only marked finishing here; settle() destroys them on
                // its next pass.
                stack.get(i).newIntent(intent);
                System.out.println("= " + cls.getSimpleName() + " (new intent)");
                return;
            }
        }
        ActivityController<?> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        // setup() runs create, start, postCreate, resume and visible, so in this harness the new
        // activity is resumed before the previous one is paused.
        c.setup();
        // before was read ahead of the push; if it is already finishing, it is left for settle()
        // to destroy.
        if (before != null && !before.isFinishing()) {
            findController(before).pause().stop();
        }
        System.out.println("= " + cls.getSimpleName());
    }

    /**
     * Linear search by identity; returns null if the activity is not on the stack.
     */
    private ActivityController<?> findController(Activity a) {
        for (ActivityController<?> c : stack) {
            if (c.get() == a) {
                return c;
            }
        }
        return null;
    }

    /** Runs the main looper for ms, following started activities and services, closing finished ones. */
    private void settle(long ms) throws Exception {
        // Wall-clock deadline: the loop lasts about ms of real time, and each pass advances the
        // looper by 20 ms of virtual time.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // the phone's clock goes on with the real one, so that animations and delayed work run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boolean moved = false;
            // Iterates over a copy because start() adds controllers to the stack inside this loop.
            for (ActivityController<?> c : new ArrayList<>(stack)) {
                Activity a = (Activity) c.get();
                Intent next = shadowOf(a).getNextStartedActivity();
                // Only intents for this package become activities; intents aimed at another
                // package are consumed and ignored.
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    start(next);
                    moved = true;
                }
            }
            // Starts made through the application context are recorded on the application shadow,
            // not on an activity's, so they are polled separately, and here the package is not
            // checked.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
                moved = true;
            }
            // At most one started service is handled per pass; any others wait for the following
            // 20 ms passes.
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                Class<? extends Service> cls = Class.forName(service.getComponent().getClassName())
                        .asSubclass(Service.class);
                // a started service keeps running, as on the phone: later starts reach the same one
                Service running = services.get(cls);
                if (running == null) {
                    // First start of a class: create, then onStartCommand with flags 0 and startId
                    // 1; later starts pass the same values to the running instance.
                    services.put(cls, Robolectric.buildService(cls, service).create().startCommand(0, 1).get());
                } else {
                    running.onStartCommand(service, 0, 1);
                }
                moved = true;
            }
            for (ActivityController<?> c : new ArrayList<>(stack)) {
                Activity a = (Activity) c.get();
                // Activities marked by finish() but not yet destroyed are torn down here, which is
                // where back, finish() in app code and clear-top take effect.
                if (a.isFinishing() && !a.isDestroyed()) {
                    c.pause().stop().destroy();
                    stack.remove(c);
                    Activity t = top();
                    if (t != null) {
                        ActivityController<?> tc = findController(t);
                        // Only a non-zero result code or a result intent is forwarded; an activity
                        // that set code 0 without data passes nothing back.
                        if (shadowOf(a).getResultCode() != 0 || shadowOf(a).getResultIntent() != null) {
                            shadowOf(t).receiveResult(a.getIntent(), shadowOf(a).getResultCode(),
                                    shadowOf(a).getResultIntent());
                        }
                        // The new top comes back through restart, start and resume, as an activity
                        // does on returning to the foreground.
                        tc.restart().start().resume();
                    }
                    moved = true;
                }
            }
            // Frames are drawn and real time is spent only on a pass with no starts or closes, so
            // a chain of started activities is followed without delay.
            if (!moved) {
                frames();
                Thread.sleep(20);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<View> roots() throws Exception {
        // WindowManagerGlobal is a hidden framework class reached by reflection; its mViews field
        // lists the root view of every attached window.
        Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
        Object global = wmg.getMethod("getInstance").invoke(null);
        Field views = wmg.getDeclaredField("mViews");
        views.setAccessible(true);
        // Copied so the loop below walks a fixed snapshot of the window list.
        List<View> list = new ArrayList<>((List<View>) views.get(global));
        List<View> shown = new ArrayList<>();
        // Walked backwards so the result is topmost first; windows that are not shown are left
        // out.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).isShown()) {
                shown.add(list.get(i));
            }
        }
        return shown;
    }

    /** The windows a phone gives taps to: the top activity's and the dialogs and popups above it, topmost first. */
    private List<View> reachable() throws Exception {
        Activity a = top();
        List<View> shown = roots();
        // Keeps windows from the top down to the top activity's decor view, cutting off anything
        // below it. With no top activity, or a decor view not among shown windows, indexOf gives
        // -1, so the end index is 0 and the list is empty.
        return shown.subList(0, a == null ? 0 : shown.indexOf(a.getWindow().getDecorView()) + 1);
    }

    private View find(String spec) throws Exception {
        // Windows are tried topmost first, and the first match wins.
        for (View window : reachable()) {
            // an open drawer lies above the rest of its layout, and its scrim takes every tap outside it
            View drawer = openDrawer(window);
            View root = drawer != null ? drawer : window;
            boolean byText = spec.startsWith("text=") || spec.startsWith("desc=") || spec.startsWith("class=");
            // A plain spec is a resource id name, looked up in the app's package first and then in
            // the android package, so ids from framework layouts also match.
            View v = byText ? findText(root, spec)
                    : root.findViewById(app.getResources().getIdentifier(spec, "id", app.getPackageName()));
            if (v == null && !byText) {
                v = root.findViewById(app.getResources().getIdentifier(spec, "id", "android"));
            }
            if (v != null) {
                return v;
            }
            // a dialog or a focusable popup takes every tap: the windows under it get none
            int flags = ((WindowManager.LayoutParams) window.getLayoutParams()).flags;
            if ((flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0) {
                break;
            }
        }
        // Thrown as AssertionError so the test fails, and launch()'s finally block still saves the
        // screen.
        throw new AssertionError("no view " + spec);
    }

    /**
     * Depth-first search for an open DrawerLayout child; a child counts as a drawer only when its
     * layout gravity is set, which leaves out the content view. Drawers nested deeper in the tree
     * are found too.
     */
    private View openDrawer(View v) {
        if (v instanceof DrawerLayout) {
            DrawerLayout layout = (DrawerLayout) v;
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY
                        && layout.isDrawerOpen(child)) {
                    return child;
                }
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = openDrawer(g.getChildAt(i));
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The view showing "text=TEXT", or described as "desc=TEXT". */
    private View findText(View v, String spec) {
        // A hidden view ends the search for its whole subtree, so text in a hidden panel is never
        // matched.
        if (!v.isShown()) {
            return null;
        }
        // Takes everything after the first '='; e.g. text=a=b matches the text a=b.
        String text = spec.substring(spec.indexOf('=') + 1);
        // class= compares the simple class name; desc= compares the content description, where a
        // missing one becomes the string "null"; text= needs a TextView with exactly that text.
        if (spec.startsWith("class=") ? text.equals(v.getClass().getSimpleName())
                : spec.startsWith("desc=") ? text.contentEquals(String.valueOf(v.getContentDescription()))
                : v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findText(g.getChildAt(i), spec);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private void play(String step) throws Exception {
        // Splits at the first colon only, so the argument may itself contain colons; a step
        // without a colon, such as back, gets an empty argument.
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (verb) {
            case "click": {
                // a row of a list without id (a popup menu's item) is clicked through its list
                View cv = clickable(find(arg));
                // After clickable(), a view that still takes no clicks and sits directly in an
                // AdapterView is a list row, so the click goes through the list to reach its item
                // listener.
                if (!cv.isClickable() && cv.getParent() instanceof AdapterView) {
                    AdapterView<?> av = (AdapterView<?>) cv.getParent();
                    int pos = av.getPositionForView(cv);
                    av.performItemClick(cv, pos, av.getItemIdAtPosition(pos));
                } else {
                    cv.performClick();
                }
                break;
            }
            case "longclick":
                View lv = find(arg);
                // Climbs to the nearest long-clickable ancestor; if there is none, the top view of
                // the tree gets the call.
                while (!lv.isLongClickable() && lv.getParent() instanceof View) {
                    lv = (View) lv.getParent();
                }
                lv.performLongClick();
                break;
            case "type": {
                // The text is everything after the first '=' and the id is everything before it,
                // so type:name=a=b types a=b into name.
                String text = arg.substring(arg.indexOf('=') + 1);
                // "<FILE": what the tester, reading the screen meanwhile (shot:), has written into FILE
                if (text.startsWith("<")) {
                    // The file is read at this step with the platform's default charset and
                    // trimmed, which drops a trailing newline.
                    text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(text.substring(1)))).trim();
                }
                ((EditText) find(arg.substring(0, arg.indexOf('=')))).setText(text);
                break;
            }
            case "item": {
                // Split at the last '=', so item:class=RecyclerView=2 finds the list with
                // class=RecyclerView and picks row 2.
                View list = find(arg.substring(0, arg.lastIndexOf('=')));
                int index = Integer.parseInt(arg.substring(arg.lastIndexOf('=') + 1));
                if (list instanceof AdapterView) {
                    AdapterView<?> av = (AdapterView<?>) list;
                    // getChildAt counts only the child views currently attached, and the same
                    // number is passed as the adapter position.
                    av.performItemClick(av.getChildAt(index), index, av.getItemIdAtPosition(index));
                } else {
                    ((ViewGroup) list).getChildAt(index).performClick();
                }
                break;
            }
            case "menu":
                // The menu is not opened on screen; the shadow delivers the item selection to the
                // top activity directly.
                shadowOf(top()).clickMenuItem(app.getResources().getIdentifier(arg, "id", app.getPackageName()));
                break;
            case "drag": {
                // drag:ID=F>T long-presses row F of a list and moves it onto row T, then lets go
                ViewGroup list = (ViewGroup) find(arg.substring(0, arg.lastIndexOf('=')));
                String[] ft = arg.substring(arg.lastIndexOf('=') + 1).split(">");
                View from = list.getChildAt(Integer.parseInt(ft[0])), to = list.getChildAt(Integer.parseInt(ft[1]));
                // Touch points are the centres of the two rows, in the list's own coordinates.
                float x = from.getX() + from.getWidth() / 2f, y = from.getY() + from.getHeight() / 2f;
                float tx = to.getX() + to.getWidth() / 2f, ty = to.getY() + to.getHeight() / 2f;
                long down = android.os.SystemClock.uptimeMillis();
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                // Holds the press for two seconds at the start point, longer than the platform's
                // long-press timeout, so the list sees a long press before any move.
                settle(2000);
                // Ten moves, each a tenth of the way; e.g. from y=100 to y=400 they go to 130,
                // 160, … 400, with 200 ms for the list to react after each.
                for (int i = 1; i <= 10; i++) {
                    list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                            android.view.MotionEvent.ACTION_MOVE, x + (tx - x) * i / 10, y + (ty - y) * i / 10, 0));
                    settle(200);
                }
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                        android.view.MotionEvent.ACTION_UP, tx, ty, 0));
                break;
            }
            case "back":
                // Calls onBackPressed directly; if it finishes the activity, the next settle()
                // destroys it and resumes the one below.
                top().onBackPressed();
                break;
            case "broadcast":
                // The broadcast carries only the action, with no extras.
                app.sendBroadcast(new Intent(arg));
                break;
            case "wait":
                settle(Long.parseLong(arg));
                break;
            case "shot":
                shot(arg);
                break;
            default:
                // An unknown verb stops the run; launch()'s finally block still writes the screen.
                throw new IllegalArgumentException(step);
        }
    }

    /**
     * Off-screen bitmap reused by frames(); its pixels are never written out.
     */
    private Bitmap frame;

    /** Draws every window, as the phone's display does, so that layouts and animations go on. */
    private void frames() throws Exception {
        if (frame == null) {
            // Same 1080 by 1920 size that shot() uses.
            frame = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(frame);
        for (View root : roots()) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            root.draw(canvas);
        }
    }

    /** v, or the nearest parent that takes clicks, stopping at a row of a list. */
    private View clickable(View v) {
        // Stops below an AdapterView so that the row itself is returned and play() can route the
        // click through the list.
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private void shot(String file) throws Exception {
        // Only reachable windows are drawn, so windows under the top activity are not in the
        // picture.
        List<View> windows = reachable();
        if (windows.isEmpty()) {
            System.out.println("no screen is open: nothing written to " + file);
            return;
        }
        int w = 1080, h = 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawn bottom first, so dialogs and popups paint over the activity.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = windows.get(i);
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, w, h);
            v.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file);
    }

    private void printTexts() throws Exception {
        Activity a = top();
        System.out.println(a == null ? "== no screen is open" : "== screen: " + a.getClass().getSimpleName());
        List<View> roots = reachable();
        // Bottom window first, so the activity's texts print before those of a dialog above it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            printTexts(roots.get(i));
        }
        // a toast is no window here: the last one shown is printed
        if (org.robolectric.shadows.ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        // the status bar: the notifications the app has posted
        for (android.app.Notification n : shadowOf((android.app.NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("  notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
    }

    private void printTexts(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            // Text takes precedence over the hint; the hint is printed in brackets only when the
            // field is empty.
            if (t != null && t.length() > 0) {
                // Views whose id is not positive, including those with NO_ID, print with an empty
                // name.
                String id = v.getId() > 0 ? safeName(v.getId()) : "";
                System.out.println("  " + id + ": " + t);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("  " + (v.getId() > 0 ? safeName(v.getId()) : "") + ": [" + hint + "]");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i));
            }
        }
    }

    private String safeName(int id) {
        try {
            // An id the app's Resources cannot resolve throws; catching it keeps the printout
            // going with an empty name.
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return "";
        }
    }
}
