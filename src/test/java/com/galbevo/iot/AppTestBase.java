package com.galbevo.iot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Base of the app's tests: a fake cloud on okhttp's MockWebServer at the address that the build
 * gives the app (iot.api.url and iot.ys7.url point at port iot.test.port), answering each path
 * from the handler a test sets, and recording what the app sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** One request the app sent: its path, JSON body (or form text) and headers. */
    public static class Sent {
        public final String path;
        public final String body;
        public final RecordedRequest request;

        Sent(String path, String body, RecordedRequest request) {
            this.path = path;
            this.body = body;
            this.request = request;
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    protected static final Gson GSON = new Gson();
    private static MockWebServer server;
    private static final Map<String, Function<Sent, MockResponse>> handlers = new HashMap<>();
    protected static final List<Sent> sent = new ArrayList<>();

    static synchronized MockWebServer server() {
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String path = request.getPath();
                    int q = path.indexOf('?');
                    if (q >= 0) {
                        path = path.substring(0, q);
                    }
                    Sent s = new Sent(path, request.getBody().readUtf8(), request);
                    Function<Sent, MockResponse> handler;
                    synchronized (handlers) {
                        sent.add(s);
                        handler = handlers.get(path);
                    }
                    return handler == null ? new MockResponse().setResponseCode(404) : handler.apply(s);
                }
            });
            try {
                server.start(InetAddress.getByName("127.0.0.1"), Integer.getInteger("iot.test.port"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return server;
    }

    @Before
    public void resetFakeCloud() throws Exception {
        // a value still queued for the main looper is delivered first; only one whose delivery was dropped is freed
        shadowOf(Looper.getMainLooper()).idle();
        freePosted(DataCache.getInstance().getDeviceMacLiveData());
        freePosted(DataCache.getInstance().getDeviceAlertLiveData());
        // the session is a static of the app's process, which lives on from test to test here
        UserSession.getInstance().cleanSession();
        server();
        synchronized (handlers) {
            handlers.clear();
            sent.clear();
        }
    }

    /**
     * The app's cache outlives a test in this process (on a phone, the process ends). A value
     * that a test left posted to a LiveData of it may be dropped with the main looper's queue, and
     * the LiveData would take no posted value again: it is freed here, as a new process would be.
     */
    private static void freePosted(LiveData<?> liveData) throws Exception {
        Field pending = LiveData.class.getDeclaredField("mPendingData");
        Field notSet = LiveData.class.getDeclaredField("NOT_SET");
        pending.setAccessible(true);
        notSet.setAccessible(true);
        pending.set(liveData, notSet.get(null));
    }

    /** Answers path with the handler's response. */
    protected static void onPath(String path, Function<Sent, MockResponse> handler) {
        synchronized (handlers) {
            handlers.put(path, handler);
        }
    }

    /** Answers path with {"result":0,"message":"ok","data":data}. */
    protected static void answer(String path, Object data) {
        onPath(path, s -> ok(data));
    }

    /** Answers path with a refusal: the given result code and message. */
    protected static void refuse(String path, int result, String message) {
        onPath(path, s -> json(result, message, null));
    }

    protected static MockResponse ok(Object data) {
        return json(0, "ok", data);
    }

    protected static MockResponse json(int result, String message, Object data) {
        Map<String, Object> body = new HashMap<>();
        body.put("result", result);
        body.put("message", message);
        body.put("data", data);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(GSON.toJson(body));
    }

    /** The requests sent to path so far. */
    protected static List<Sent> sentTo(String path) {
        List<Sent> list = new ArrayList<>();
        synchronized (handlers) {
            for (Sent s : sent) {
                if (s.path.equals(path)) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    /** Waits until path has been called count times and its answers have reached the screens. */
    protected static Sent awaitSent(String path, int count) {
        waitUntil(() -> sentTo(path).size() >= count);
        List<Sent> list = sentTo(path);
        idleFor(150);
        return list.get(count - 1);
    }

    protected static Sent awaitSent(String path) {
        return awaitSent(path, 1);
    }

    /** Runs the main looper until condition holds, for 10 s at the most. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Keeps running the main looper for ms, so that answers of the fake cloud arrive. */
    protected static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** Signs a user in as the login screen does. */
    protected static User signIn() {
        User user = new User();
        user.uid = 7;
        user.tel = "13800000007";
        user.name = "测试用户";
        user.token = "token-7";
        UserSession.getInstance().onUserSignin(user);
        return user;
    }

    /**
     * The host's part: binding the app to Paho's MqttService. Each test's app gets its own
     * client id (kept where the app keeps it), as the clients of earlier tests stay registered
     * in the process-wide LocalBroadcastManager.
     */
    protected static void bindMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("mqtt", Context.MODE_PRIVATE).edit()
                .putString("client_id", "app_7_" + System.nanoTime()).commit();
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent()));
    }

    /** An MQTT broker on 127.0.0.1 at the port the build gives the app (iot.mqtt.url). */
    protected static Server startBroker() throws Exception {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", System.getProperty("iot.test.mqtt.port"));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("netty.epoll", "false");
        p.setProperty("telemetry_enabled", "false");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(p));
        return broker;
    }

    /** Published as a device does; retained at QoS 1 (Moquette keeps no QoS 0 retained), so it reaches the app whenever it subscribes. */
    protected static void publish(String topic, String payload) throws Exception {
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + System.getProperty("iot.test.mqtt.port"),
                "device", new MemoryPersistence());
        client.connect();
        client.publish(topic, payload.getBytes("UTF-8"), 1, true);
        client.disconnect();
        client.close();
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + Integer.toHexString(id));
        }
        v.performClick();
        ShadowLooper.idleMainLooper();
    }
}
