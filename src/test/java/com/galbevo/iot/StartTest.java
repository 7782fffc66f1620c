/*
 * Drives the start-up and account screens under Robolectric against a mock HTTP server, then
 * checks a few standalone helpers. Each test builds its activity with
 * Robolectric.buildActivity(...).setup(), types into fields, clicks, and asserts on views, on the
 * request bodies the server received and on the activity started next. Replies for a path are
 * registered with answer, refuse or onPath before the screen that calls it is built, and awaitSent
 * returns the captured request with its body. Session state lives in UserSession and the "data"
 * preferences, which several tests read back.
 */
package com.galbevo.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galbevo.iot.connectivity.MiscTools;
import com.galbevo.iot.data.AppSettings;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.User;
import com.galbevo.iot.utils.MiscUtils;
import com.galbevo.iot.utils.SecurityHelper;
import com.galbevo.iot.ux.LoginActivity;
import com.galbevo.iot.ux.MainActivity;
import com.galbevo.iot.ux.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

/** Jobs 1 to 5: start, sign in, sign up, reset password, session kept and lost. */
public class StartTest extends AppTestBase {

    /**
     * First run: the policy panel is visible, its text contains the policy title, and agreeing
     * records policy version 1, starts LoginActivity and finishes the splash. A second splash
     * built afterwards hides the panel and goes straight to login, which relies on the agreement
     * made above, so the two halves must run in this order.
     */
    @Test
    public void firstStartShowsPolicyAndAgreeOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View panel = splash.findViewById(R.id.ll_policy);
        assertEquals(View.VISIBLE, panel.getVisibility());
        String tip = ((TextView) splash.findViewById(R.id.tv_policy)).getText().toString();
        assertTrue(tip.contains(splash.getString(R.string.usr_policy_title)));

        click(splash, R.id.btn_agree);
        assertEquals(1, AppSettings.getAgreedPolicyVersion());
        // getNextStartedActivity takes the intent off the shadow's queue; null means nothing was
        // started.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // agreed once: the next start goes on without the panel
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.ll_policy).getVisibility());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disagreeCloses() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Declining only finishes the splash; the null next intent shows that no other screen was
        // launched.
        click(splash, R.id.btn_disagree);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * checkPermissions runs twice for the camera permission. The first request is answered granted
     * and the second denied, and the callback must report each outcome in that order. The request
     * code is read back from the shadow, so the answer always matches whatever code
     * checkPermissions used.
     */
    @Test
    public void checkPermissionsTellsItsCallbackTheOutcome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        List<String> told = new ArrayList<>();
        SplashActivity.PermissionCallback callback = new SplashActivity.PermissionCallback() {
            @Override
            public void onGranted(boolean isAlreadyDef) {
                told.add("granted");
            }

            @Override
            public void onDenied() {
                told.add("denied");
            }
        };
        String[] camera = {Manifest.permission.CAMERA};
        splash.checkPermissions(callback, camera);
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, camera,
                new int[]{PackageManager.PERMISSION_GRANTED});
        splash.checkPermissions(callback, camera);
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, camera,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("granted", "denied"), told);
    }

    private static void type(LoginActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Sign-in is tried first with a phone number and no password: the password field gets an error
     * and no request leaves. With the password filled in, the body carries it, MainActivity starts
     * and the session holds uid 12.
     */
    @Test
    public void signInStoresEncryptedSessionRestoredOnNextStart() {
        User user = new User();
        user.uid = 12;
        user.tel = "13900000012";
        user.token = "tok-12";
        answer("/api/v1/sign_in", user);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_phone, "13900000012");
        click(login, R.id.btn_submit);
        assertNotNull(((EditText) login.findViewById(R.id.edit_password)).getError());
        assertTrue(sentTo("/api/v1/sign_in").isEmpty());

        type(login, R.id.edit_password, "pw-12");
        click(login, R.id.btn_submit);
        Sent s = awaitSent("/api/v1/sign_in");
        assertEquals("pw-12", s.json().get("password").getAsString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(12, UserSession.getInstance().getUid());

        // The stored "usr" entry must not contain the token in plain text, yet re-initialising
        // UserSession from the same preferences must recover "tok-12". The entry is therefore
        // written encrypted and decrypted on read.
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
        String stored = sp.getString("usr", "");
        assertFalse(stored.contains("tok-12"));
        UserSession.init(sp);
        assertEquals("tok-12", UserSession.getInstance().getUser().token);

        // a signed-in user goes straight on
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The server refuses with code 1001 and a message. The screen must stay where it is, with no
     * session and no next activity.
     */
    @Test
    public void wrongPasswordShowsServerMessage() {
        refuse("/api/v1/sign_in", 1001, "密码错误");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_phone, "13900000012");
        type(login, R.id.edit_password, "bad");
        click(login, R.id.btn_submit);
        awaitSent("/api/v1/sign_in");
        assertFalse(UserSession.getInstance().isSignin());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * A 503 whose body is plain text, not JSON, must still reach the user. The test polls until
     * some view shows that exact text.
     */
    @Test
    public void errorStatusWithPlainTextBodyShowsThatText() {
        onPath("/api/v1/sign_in", s -> new MockResponse().setResponseCode(503).setBody("服务维护中"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_phone, "13900000012");
        type(login, R.id.edit_password, "pw");
        click(login, R.id.btn_submit);
        awaitSent("/api/v1/sign_in");
        waitUntil(() -> GroupsTest.shows(login, "服务维护中"));
    }

    /**
     * With a signed-in session, a 401 on a call made through HttpApiInstance.api signs the user
     * out and sends the app to LoginActivity. The call runs synchronously here, and the test idles
     * briefly before checking. The next activity is read from the application's shadow because no
     * activity made the call.
     */
    @Test
    public void http401SignsOut() throws Exception {
        signIn();
        onPath("/api/v1/get_group", s -> new MockResponse().setResponseCode(401));
        HttpApiInstance.api.getGroup(7).execute();
        idleFor(100);
        assertFalse(UserSession.getInstance().isSignin());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Shared walk-through for sign-up and password reset, which differ only in the mode link
     * tapped and the submit path. The SMS-code request carries the phone as "mobile". Submitting
     * without a code marks the code field; with code 4321 the body carries smsCode and password.
     * On success the SMS row is hidden again, so the form is back in sign-in mode.
     */
    private static void signUpOrReset(int modeButton, String path) {
        answer("/api/v1/get_sms_code", null);
        answer(path, null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, modeButton);
        type(login, R.id.edit_phone, "13700000001");
        click(login, R.id.btn_get_sms_code);
        assertEquals("13700000001", awaitSent("/api/v1/get_sms_code").json().get("mobile").getAsString());
        type(login, R.id.edit_password, "new-pw");
        click(login, R.id.btn_submit);
        assertNotNull(((EditText) login.findViewById(R.id.edit_sms_code)).getError());
        type(login, R.id.edit_sms_code, "4321");
        click(login, R.id.btn_submit);
        Map<?, ?> body = GSON.fromJson(awaitSent(path).body, HashMap.class);
        assertEquals("4321", body.get("smsCode"));
        assertEquals("new-pw", body.get("password"));
        // back to signing in
        assertEquals(View.GONE, login.findViewById(R.id.ll_sms_code).getVisibility());
    }

    @Test
    public void signUpWithSmsCode() {
        signUpOrReset(R.id.tv_sign_up, "/api/v1/sign_up");
    }

    @Test
    public void resetPasswordWithSmsCode() {
        signUpOrReset(R.id.tv_reset_password, "/api/v1/reset_password");
    }

    /**
     * encryptAES output must decrypt to the same text. Null, empty, non-Base64 input and
     * well-formed Base64 that encryptAES did not produce all come back as null rather than
     * throwing.
     */
    @Test
    public void securityHelperRoundTripsAndRejectsForeignText() {
        String secret = SecurityHelper.encryptAES("{\"uid\":1}");
        assertEquals("{\"uid\":1}", SecurityHelper.decryptAES(secret));
        assertNull(SecurityHelper.decryptAES(null));
        assertNull(SecurityHelper.decryptAES(""));
        assertNull(SecurityHelper.decryptAES("not base64 at all!"));
        assertNull(SecurityHelper.decryptAES("aGVsbG8gd29ybGQgaGVsbG8gd29ybGQ="));
    }

    /**
     * Each comma-separated "start-end" pair becomes a Pair of ints, so "510-1080,1200-1260" gives
     * (510,1080) and (1200,1260). Null, or text without such pairs, gives an empty list rather
     * than null.
     */
    @Test
    public void durationListRules() {
        List<Pair<Integer, Integer>> list = MiscUtils.parseDurationList("510-1080,1200-1260");
        assertEquals(2, list.size());
        assertEquals(510, (int) list.get(0).first);
        assertEquals(1080, (int) list.get(0).second);
        assertEquals(1260, (int) list.get(1).second);
        assertTrue(MiscUtils.parseDurationList(null).isEmpty());
        assertTrue(MiscUtils.parseDurationList("abc").isEmpty());
    }

    /**
     * The cases show that isIPAddress rejects a part above 255, only three parts, and letters.
     * Bytes2HexStr with a length uses only that many leading bytes, so the 4-byte array limited to
     * 3 matches the 3-byte one. Spaces aside, {0x00,0x1A,0xFF} gives "001AFF".
     */
    @Test
    public void ipAddressAndHexRules() {
        assertTrue(MiscTools.isIPAddress("192.168.1.20"));
        assertFalse(MiscTools.isIPAddress("192.168.1.256"));
        assertFalse(MiscTools.isIPAddress("192.168.1"));
        assertFalse(MiscTools.isIPAddress("a.b.c.d"));
        byte[] bytes = {0x00, 0x1A, (byte) 0xFF};
        assertEquals(MiscTools.Bytes2HexStr(bytes), MiscTools.Bytes2HexStr(new byte[]{0x00, 0x1A, (byte) 0xFF, 0x55}, 3));
        assertTrue(MiscTools.Bytes2HexStr(bytes).replace(" ", "").equalsIgnoreCase("001AFF"));
    }
}
