/*
 * Runs a single MQTT client for the app and routes what it receives. Callers add topics through
 * the subscribe methods, which are kept in mTopicSet, while an observer on DataCache's device MAC
 * set keeps per-MAC alert and state topics in mAlertTopicSet; both sets are resubscribed on each
 * connect because the session is clean. Messages are dispatched by topic prefix into mRtData,
 * mDeviceStateMap or notifications, and data and state updates go to weakly held listeners. init
 * must run before getInstance returns a manager.
 */
package com.galbevo.iot.push;

import android.app.Application;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galbevo.iot.communication.MD5;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.model.TriggerHistory;
import com.galbevo.iot.utils.MiscUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttServiceManager {

    /**
     * Each topic is a prefix followed by a device key; handleMessage strips the prefix, so
     * "/v1/corx/data/ABC" yields the key "ABC".
     */
    public final static String DATA_TOPIC_PREFIX = "/v1/corx/data/";
    public final static String ALERT_TOPIC_PREFIX = "/v2/corx/alert/";
    public final static String STATE_TOPIC_PREFIX = "/device/state/";

    private static final String TAG = "MQTT";

    private static MqttServiceManager instance;

    private Application mContext;

    private MqttAndroidClient mqttAndroidClient;

    /**
     * The iot.mqtt.url system property overrides the built-in broker URI.
     */
    private final String serverUri = System.getProperty("iot.mqtt.url", "tcp://mq.iot-push.example:1883");

    /**
     * Topics added by callers; kept across disconnects so subscribeAll can restore them.
     */
    private Set<String> mTopicSet = new HashSet<>();
    /**
     * Alert and state topics derived from the MAC set; the MAC observer replaces this set as a
     * whole.
     */
    private Set<String> mAlertTopicSet = new HashSet<>();

    private String clientId;

    /**
     * Serializes the isConnected update together with its notification across the connect listener
     * and the connection callbacks.
     */
    private final Object mStateLock = new Object();

    private boolean isConnected = false;

    final MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();

    /**
     * Reports the outcome of the explicit connect() call; automatic reconnects report through
     * connectComplete instead.
     */
    private IMqttActionListener mConnectActionListner = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            synchronized (mStateLock) {
                isConnected = true;
                NotificationService.sendNotification(mContext, NotificationService.EVENT_PUSH_CONNECTED, "推送服务已连接。");
            }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            Log.i(TAG, "Failed to connect to: " + serverUri);
            synchronized (mStateLock) {
                isConnected = false;
                NotificationService.sendNotification(mContext, NotificationService.EVENT_PUSH_CONNECT_FAILED, "推送服务连接失败，请检查网络连接！");
            }
        }
    };

    /**
     * Shared by every subscribe call; it only logs, so a failed subscription is not retried until
     * the next connect.
     */
    private IMqttActionListener mqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            Log.i(TAG, "Subscribed " + Arrays.toString(asyncActionToken.getTopics()));
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            Log.i(TAG, "Failed to subscribeAll " + Arrays.toString(asyncActionToken.getTopics()));
        }
    };

    /**
     * Weak references, so registering does not keep a listener alive; cleared entries are pruned
     * during notifyRealtimeData.
     */
    private List<WeakReference<RealtimeDataListener>> weakReferenceList = new ArrayList<>();

    private SharedPreferences sp;

    /**
     * Latest field map per device key; each data message replaces the whole map rather than
     * merging fields.
     */
    private Map<String, Map<String, Object>> mRtData = new HashMap<>();

    /**
     * Online flag per device key; absent until a state message for that key arrives.
     */
    private Map<String, Boolean> mDeviceStateMap = new HashMap<>();

    /**
     * Kept so close can detach the observer, which observeForever would otherwise keep registered.
     */
    private Observer<Set<String>> mMacObserver;

    private MqttServiceManager(Application context) {
        // If the LiveData already holds a value, it is delivered during this call, before
        // mqttAndroidClient exists. doSubscribeTopic(Set) returns on the null client, so the
        // topics are only recorded, and subscribeAll sends them at connect.
        DataCache.getInstance().getDeviceMacLiveData().observeForever(mMacObserver = new Observer<Set<String>>() {
            @Override
            public void onChanged(Set<String> macSet) {
                // A null or empty set unsubscribes every derived topic and forgets them.
                if (macSet == null || macSet.size() == 0) {
                    doUnSubscribeTopics(mAlertTopicSet);
                    mAlertTopicSet.clear();
                    return;
                }

                Set<String> newAlertTopicSet = new HashSet<>();
                StringBuilder builder = new StringBuilder();
                // Each MAC yields two topics: MAC "M1" gives "/v2/corx/alert/M1" and
                // "/device/state/M1". The builder is reset before each topic.
                for (String mac : macSet) {
                    builder.setLength(0);
                    builder.append(ALERT_TOPIC_PREFIX);
                    builder.append(mac);
                    newAlertTopicSet.add(builder.toString());

                    builder.setLength(0);
                    builder.append(STATE_TOPIC_PREFIX);
                    builder.append(mac);
                    newAlertTopicSet.add(builder.toString());
                }
                // The whole new set is subscribed, including topics already held; in MQTT a
                // repeated subscription replaces the existing one.
                doSubscribeTopic(newAlertTopicSet);

                // unsubscribe removed alert topics
                Set<String> removedAlertTopicSet = new HashSet<>();
                // The difference is taken against the old set before it is swapped out; old {A,B}
                // and new {B,C} unsubscribe only A.
                for (String topic : mAlertTopicSet) {
                    if (!newAlertTopicSet.contains(topic)) {
                        removedAlertTopicSet.add(topic);
                    }
                }
                mAlertTopicSet = newAlertTopicSet;
                doUnSubscribeTopics(removedAlertTopicSet);
            }
        });

        // The maps from the field initializers are replaced by synchronized wrappers, so each
        // single get or put call is synchronized.
        mRtData = new HashMap<>();
        mRtData = Collections.synchronizedMap(mRtData);

        mDeviceStateMap = new HashMap<>();
        mDeviceStateMap = Collections.synchronizedMap(mDeviceStateMap);

        mContext = context;
        // Holds client_id, which is written back after the first successful connect so later
        // launches reuse the same id.
        sp = mContext.getSharedPreferences("mqtt", Context.MODE_PRIVATE);
        clientId = sp.getString("client_id", null);
        // A stored id is reused only if it starts with "app". Otherwise an id is built from the
        // user id and the first non-empty of the local MAC, the ANDROID_ID setting or a random
        // UUID without dashes; uid 42 with MAC "aabbcc" gives "app_42_aabbcc".
        if (clientId == null || !clientId.startsWith("app")) {
            String mac = MiscUtils.getLocalMac(mContext);
            if (TextUtils.isEmpty(mac)) {
                mac = Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            if (TextUtils.isEmpty(mac)) {
                mac = UUID.randomUUID().toString().replace("-", "");
            }
            clientId = "app_" + UserSession.getInstance().getUid() + "_" + mac;
        }

        // With a clean session the broker keeps no subscriptions between connections, which is why
        // connectComplete resubscribes; keep-alive is 600 seconds.
        mqttConnectOptions.setAutomaticReconnect(true);
        mqttConnectOptions.setCleanSession(true);
        mqttConnectOptions.setKeepAliveInterval(60 * 10);
        // Must come before the password line, which reads the user name back.
        mqttConnectOptions.setUserName(UserSession.getInstance().getUserName());
        // The password is the MD5 text of clientId followed by the user name, so it changes
        // whenever either one does.
        mqttConnectOptions.setPassword(MD5.getMD5(clientId + mqttConnectOptions.getUserName()).toCharArray());

        // Built only after clientId is settled, since that id is fixed for the client's lifetime.
        mqttAndroidClient = new MqttAndroidClient(mContext, serverUri,
                clientId);
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {
            // Runs on the first connect and on each automatic reconnect; both paths resubscribe,
            // since the clean session dropped the earlier subscriptions.
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {

                if (reconnect) {
                    Log.i(TAG, "Push service reconnected");
                    // 重连订阅所有topics
                    subscribeAll();
                } else {
                    Log.i(TAG, "Push service connected");

                    // Set on the first connect only: up to 100 messages published while offline
                    // are held in memory. When the buffer is full, new publishes fail instead of
                    // evicting the oldest, and publish() only prints that error.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);

                    // 客户端首次连接，订阅所有topics
                    subscribeAll();
                    // 客户端首次连接，持久化clientId
                    sp.edit().putString("client_id", clientId).apply();
                }

                // Runs after subscriptions are requested, for first connects and reconnects alike.
                synchronized (mStateLock) {
                    isConnected = true;
                    NotificationService.sendNotification(mContext, NotificationService.EVENT_PUSH_CONNECTED, "推送服务已连接。");
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                // Only sets the flag and posts a notice; recovery is left to automatic reconnect.
                synchronized (mStateLock) {
                    isConnected = false;
                    NotificationService.sendNotification(mContext, NotificationService.EVENT_PUSH_DISCONNECTED, "推送服务已断开，正在重连...");
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                // A received message sets the flag and posts the connected notice whenever the
                // flag was false.
                if (!isConnected) {
                    isConnected = true;
                    NotificationService.sendNotification(mContext, NotificationService.EVENT_PUSH_CONNECTED, "推送服务已连接。");
                }
                handleMessage(topic, message);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });
        connect();
    }

    /**
     * Posts the connecting notice, then starts an asynchronous connect whose outcome reaches
     * mConnectActionListner; an exception thrown at once is only printed.
     */
    private void connect() {
        try {
            NotificationService.sendNotification(mContext, NotificationService.EVENT_PUSH_CONNECTING, "推送服务连接中...");
            mqttAndroidClient.connect(mqttConnectOptions, null, mConnectActionListner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls connect() without checking the current state.
     */
    public void checkConnection() {
        connect();
    }

    /**
     * Null before init and after close.
     */
    public static MqttServiceManager getInstance() {
        return instance;
    }

    /**
     * A new topic is recorded even while offline and then subscribed by subscribeAll at the next
     * connect; a topic that is already recorded is ignored.
     */
    public void subscribeToTopic(String topic) {
        if (mTopicSet.add(topic)) {
            if (mqttAndroidClient.isConnected()) {
                doSubscribeTopic(topic);
            }
        }
    }

    /**
     * Modifies the caller's set, so it must be mutable: topics already recorded are removed from
     * it. Iterating over a copy avoids concurrent modification. With mTopicSet {a} and input
     * {a,b}, the input becomes {b}, b is subscribed if connected, and mTopicSet becomes {a,b}.
     */
    public void subscribeTopics(Set<String> topicSet) {
        List<String> allTopic = new LinkedList<>(topicSet);
        for (String topic : allTopic) {
            if (mTopicSet.contains(topic)) {
                topicSet.remove(topic);
            }
        }
        if (topicSet.size() > 0 && mqttAndroidClient.isConnected()) {
            doSubscribeTopic(topicSet);
        }
        mTopicSet.addAll(topicSet);
    }

    /**
     * Uses QoS 0 and no retain flag; errors, including a full offline buffer, are only printed.
     */
    public void publish(String topic, byte[] payload) {
        try {
            mqttAndroidClient.publish(topic, payload, 0, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unsubscribes only a topic this manager recorded, whether or not the client is connected.
     */
    public void unSubscribeTopic(String topic) {
        if (mTopicSet.remove(topic)) {
            doUnSubscribeTopic(topic);
        }
    }

    /**
     * If any given topic was recorded, the whole given set is sent for unsubscription, including
     * topics that were not recorded.
     */
    public void unSubscribeTopics(Set<String> topics) {
        if (mTopicSet.removeAll(topics)) {
            doUnSubscribeTopics(topics);
        }
    }

    /**
     * Leaves mAlertTopicSet untouched. The unsubscribe array is built from mTopicSet before the
     * set is cleared.
     */
    public void unSubscribeAllExceptAlert() {
        if (mTopicSet.size() > 0) {
            doUnSubscribeTopics(mTopicSet);
            mTopicSet.clear();
        }
    }

    private void doUnSubscribeTopic(String topic) {
        try {
            mqttAndroidClient.unsubscribe(topic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty set makes no client call.
     */
    private void doUnSubscribeTopics(Set<String> topics) {
        if (topics != null && topics.size() > 0) {
            String[] topicArray = topics.toArray(new String[topics.size()]);
            try {
                mqttAndroidClient.unsubscribe(topicArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void doSubscribeTopic(String topic) {
        try {
            mqttAndroidClient.subscribe(topic, 0, null, mqttActionListener);
        } catch (Exception e) {
            Log.e(TAG, "Exception whilst subscribing");
            e.printStackTrace();
        }
    }

    /**
     * new int[n] leaves every QoS at 0. Returns quietly while the client is not yet built, as
     * during the constructor's first MAC delivery.
     */
    private void doSubscribeTopic(Set<String> topicSet) {
        String[] array = topicSet.toArray(new String[topicSet.size()]);
        if (mqttAndroidClient == null) {
            return;
        }
        try {
            mqttAndroidClient.subscribe(array, new int[array.length], null, mqttActionListener);
        } catch (Exception e) {
            Log.e(TAG, "Exception whilst subscribing");
            e.printStackTrace();
        }
    }

    /**
     * Caller topics and MAC-derived topics are joined and sent as one request.
     */
    private void subscribeAll() {
        Set<String> allTopics = new HashSet<>(mTopicSet);
        allTopics.addAll(mAlertTopicSet);
        if (allTopics.size() > 0) {
            doSubscribeTopic(allTopics);
        }
    }

    /**
     * Routes each message by topic prefix; a topic that matches none is ignored.
     */
    private void handleMessage(String topic, MqttMessage message) {
        Log.d(TAG, "handleMessage topic:" + topic + ", message:" + message);

        if (topic.startsWith(DATA_TOPIC_PREFIX)) {
            String jsonData = message.toString();
            // replace removes every occurrence of the prefix, leaving the device key.
            String from = topic.replace(DATA_TOPIC_PREFIX, "");
            if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(jsonData)) {
                Map<String, Object> map = null;
                try {
                    // Well-formed JSON is parsed by fastjson; when it throws, the fallback below
                    // builds a flat map instead.
                    map = JSON.parseObject(jsonData);
                } catch (Exception e) {
                    // parse manually
                    String[] values = jsonData.replace("{", "").replace("}", "").replace("\"", "").split(",");
                    // The fallback removes braces and double quotes, then splits on commas, so a
                    // nested object or a comma inside a value breaks pairs apart.
                    if (values.length > 0) {
                        map = new HashMap<>();
                        for (String pair : values) {
                            String[] value = pair.split(":");
                            // Only pairs that split into exactly two non-empty parts are kept, so
                            // a value containing a colon is dropped.
                            if (value.length == 2 && !TextUtils.isEmpty(value[0]) && !TextUtils.isEmpty(value[1])) {
                                String k = value[0].trim();
                                String v = value[1].trim();
                                // Keys starting with "C" are parsed as Float and all others as
                                // Integer; a value that fails to parse drops its pair. For
                                // {C1:12.5,S2:1} this gives C1=12.5f and S2=1.
                                boolean isFloatValue = k.startsWith("C");
                                try {
                                    if (isFloatValue) {
                                        map.put(k, Float.valueOf(v));
                                    } else {
                                        map.put(k, Integer.valueOf(v));
                                    }
                                } catch (Exception e1) {
                                    // ignore
                                }
                            }
                        }
                    }
                }
                // Nothing is cached or dispatched without a map.
                if (map != null) {
                    // Cached before dispatch, so listeners can also read the value back through
                    // getRealtimeData.
                    mRtData.put(from, map);
                    notifyRealtimeData(from, map);
                }
            }
        } else if (topic.startsWith(STATE_TOPIC_PREFIX)) {
            String jsonData = message.toString();
            String from = topic.replace(STATE_TOPIC_PREFIX, "");
            if (!TextUtils.isEmpty(from)) {
                try {
                    // getBooleanValue yields false when "connected" is absent, so such a message
                    // counts as offline. Any exception, including unparseable JSON, drops the
                    // message.
                    JSONObject jsonObject = JSON.parseObject(jsonData);
                    boolean isOnline = jsonObject.getBooleanValue("connected");
                    mDeviceStateMap.put(from, isOnline);
                    if (!isOnline) {
                        // Sent for every offline message, not only when the state changes.
                        NotificationService.sendNotification(mContext, NotificationService.EVENT_ALERT_MSG, "设备离线", "设备 " + from + " 当前已离线");
                    }
                    // Listeners get the JSONObject itself, which is a Map, through the same path
                    // as data messages.
                    notifyRealtimeData(from, jsonObject);
                } catch (Exception e) {
                    // ignore
                }
            }
        } else if (topic.startsWith(ALERT_TOPIC_PREFIX)) {
            String from = topic.replace(ALERT_TOPIC_PREFIX, "");
            // Alert messages update no cache and reach no realtime listener; they only produce a
            // notification.
            onAlertMessage(from, message);
        }
    }

    /**
     * Payload bytes are decoded with the platform default charset and mapped to TriggerHistory.
     * The title uses devName, or mac when devName is empty. Parse errors are printed and the alert
     * is dropped.
     */
    private void onAlertMessage(String from, MqttMessage message) {
        try {
            TriggerHistory history = com.alibaba.fastjson.JSON.parseObject(new String(message.getPayload()), TriggerHistory.class);
            if (history != null) {
                String devName = (!TextUtils.isEmpty(history.devName)) ? history.devName : history.mac;
                String title = String.format("设备报警(%s)", devName);
                NotificationService.sendNotification(mContext, NotificationService.EVENT_ALERT_MSG, title, history.message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new manager only when none exists or its client is null. The constructor connects
     * at once and fixes clientId and the credentials from UserSession at that moment.
     */
    public synchronized static void init(Application application) {
        if (instance == null || instance.mqttAndroidClient == null) {
            instance = new MqttServiceManager(application);
        }
    }

    /**
     * Detaches the MAC observer, disconnects and releases the client's Android resources. instance
     * is cleared even if those calls throw, so a later init starts fresh.
     */
    public synchronized static void close() {
        if (instance != null && instance.mqttAndroidClient != null) {
            DataCache.getInstance().getDeviceMacLiveData().removeObserver(instance.mMacObserver);
            try {
                instance.mqttAndroidClient.disconnect();
                instance.mqttAndroidClient.unregisterResources();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        instance = null;
    }

    /**
     * Returns the field from the last data message for that device, or null if the device or the
     * field is unknown. Values are Integer or Float from the fallback parser, or whatever types
     * fastjson produced.
     */
    public Object getRealtimeData(String deviceSn, String field) {
        Map<String, Object> data = mRtData.get(deviceSn);
        if (data != null) {
            return data.get(field);
        }
        return null;
    }

    /**
     * Null means no state message has arrived for that key.
     */
    public Boolean isOnline(String deviceSn) {
        return mDeviceStateMap.get(deviceSn);
    }

    /**
     * Matches listeners by identity, so registering the same one twice keeps a single entry; an
     * entry leaves the list only after its listener is garbage collected.
     */
    public synchronized void addRealtimeDataListener(RealtimeDataListener listener) {
        boolean found = false;
        for (WeakReference<RealtimeDataListener> weakReference : weakReferenceList) {
            if (weakReference != null && weakReference.get() == listener) {
                found = true;
                break;
            }
        }
        if (!found) {
            weakReferenceList.add(new WeakReference<>(listener));
        }
    }

    /**
     * Walks backwards so that removing a cleared entry by index skips none of the rest. Listeners
     * run while this object's monitor is held.
     */
    private synchronized void notifyRealtimeData(String deviceId, Map<String, Object> data) {
        for (int i = weakReferenceList.size() - 1; i >= 0; i--) {
            WeakReference<RealtimeDataListener> weakReference = weakReferenceList.get(i);
            RealtimeDataListener listener;
            if (weakReference != null && (listener = weakReference.get()) != null) {
                listener.onDataUpdate(deviceId, data);
            } else {
                weakReferenceList.remove(i);
            }
        }
    }

}
