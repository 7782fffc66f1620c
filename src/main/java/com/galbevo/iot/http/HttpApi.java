/*
 * Builds a Retrofit client for the backend's JSON-over-POST API and exposes one wrapper method per
 * endpoint. Each wrapper forwards to an IHttpApi method and returns the LiveDataCall that
 * LiveDataCallAdapterFactory produces for it. The constructors chain from the SignInterceptor
 * form, through the Gson form, to the main one, which adds a shared logging interceptor,
 * normalises the base URL and creates mApiService. Most wrappers either pass a model object
 * straight through as the request body or pack their arguments into a HashMap whose keys are the
 * field names sent to the server. Credentials, log level and a response interceptor are state that
 * callers may change after construction; the response interceptor is guarded by mLock.
 */
package com.galbevo.iot.http;

import android.util.Log;

import com.galbevo.iot.http.bean.AppVersion;
import com.galbevo.iot.http.bean.CronDescrition;
import com.galbevo.iot.http.bean.EzvizAccessTokenInfo;
import com.galbevo.iot.http.bean.SendCmdRequest;
import com.galbevo.iot.http.bean.SmsCodeRequest;
import com.galbevo.iot.model.CameraPlaformAccount;
import com.galbevo.iot.model.GroupUser;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.HistoryControlRecord;
import com.galbevo.iot.model.HistoryDataItem;
import com.galbevo.iot.model.Scene;
import com.galbevo.iot.model.SceneAction;
import com.galbevo.iot.model.SimCardInfo;
import com.galbevo.iot.model.TimedTask;
import com.galbevo.iot.model.TriggerAction;
import com.galbevo.iot.model.TriggerActionViewModel;
import com.galbevo.iot.model.TriggerCondition;
import com.galbevo.iot.model.TriggerHistory;
import com.galbevo.iot.model.User;
import com.galbevo.iot.model.UserNotification;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Each instance holds its own OkHttpClient derived from the one passed in, so enableLog or
 * setResponseInterceptor on one instance affects only requests made through that instance.
 */
public class HttpApi {
    /**
     * Guards only mResponseInterceptor, so a value written by setResponseInterceptor on one thread
     * is seen by intercept on another.
     */
    private final Object mLock = new Object();

    /**
     * Retrofit-generated implementation of IHttpApi; every public request method in this class
     * forwards to it.
     */
    private final IHttpApi mApiService;
    /**
     * The client actually used for calls: a copy of the caller's client with the logging
     * interceptor appended. getOkHttpClient hands out this copy, not the client given to the
     * constructor.
     */
    private final OkHttpClient mClient;
    /**
     * The base URL exactly as the caller passed it, stored before the trailing slash is added for
     * Retrofit.
     */
    private final String mBaseUrl;

    /**
     * A single interceptor instance sits in mClient's chain, so enableLog changes its level in
     * place and later requests follow it without rebuilding the client. Output goes to logcat
     * under the tag HttpApi at debug level.
     */
    private final HttpLoggingInterceptor mLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
            Log.d("HttpApi", message);
        }
    });

    /**
     * Only the SignInterceptor constructor sets this field; with the other two constructors it
     * stays null, and setCredentials dereferences it.
     */
    private SignInterceptor mSignInterceptor;
    /**
     * Optional hook applied by intercept; null means responses pass through unchanged. It is
     * written and read only under mLock.
     */
    private LiveDataCall.ResponseInterceptor mResponseInterceptor;

    /**
     * Main constructor that the other two chain into. The given Gson serialises every request body
     * and parses every response, so its type adapters decide the JSON shape on the wire.
     */
    public HttpApi(String baseUrl, OkHttpClient client, Gson gson) {
        // Logging starts off; enableLog(true) turns on the BODY level, which logs full headers
        // and bodies.
        mLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        // newBuilder keeps the caller's interceptors, timeouts, connection pool and dispatcher and
        // only adds logging. As a network interceptor it runs after application interceptors such
        // as SignInterceptor, so logged requests show headers and bodies as actually sent.
        mClient = client.newBuilder()
                .addNetworkInterceptor(mLoggingInterceptor)
                .build();
        mBaseUrl = baseUrl;

        // make sure baseUrl end with '/'
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(new LiveDataCallAdapterFactory())
                .client(mClient)
                .build();
        // create returns a dynamic proxy. Retrofit parses each method's annotations the first time
        // that method is invoked, so a malformed declaration fails at its first call, not here.
        mApiService = retrofit.create(IHttpApi.class);
    }

    /**
     * Registers ByteArrayToBase64TypeAdapter for byte[] fields and ByteArrayImageTypeAdapter for
     * ByteArrayImage. Every other type uses Gson's default reflective mapping, which omits null
     * fields unless serializeNulls is set.
     */
    public HttpApi(String baseUrl, OkHttpClient client) {
        this(baseUrl, client, new GsonBuilder()
                .registerTypeAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
                .registerTypeAdapter(ByteArrayImage.class, new ByteArrayImageTypeAdapter())
                .create());
    }

    public HttpApi(String baseUrl, SignInterceptor signInterceptor) {
        // Builds a fresh client with the signing interceptor as an application interceptor and 5
        // second connect, write and read timeouts, so a response that stalls longer than 5 seconds
        // fails the call. It goes through the Gson constructor, so it gets the same type adapters.
        this(baseUrl, new OkHttpClient.Builder()
                .addInterceptor(signInterceptor)
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build());

        // Assigned after this(...) returns. The same object is already in the client's interceptor
        // chain, so setCredentials mutates the very instance the client invokes for each later
        // request.
        mSignInterceptor = signInterceptor;
    }

    /**
     * Precondition: the instance was built with the SignInterceptor constructor, since
     * mSignInterceptor is null otherwise and the first call throws.
     */
    public void setCredentials(String uid, String token) {
        mSignInterceptor.setToken(token);
        mSignInterceptor.setUid(uid);
    }

    /**
     * Replaces any earlier interceptor, and null turns interception off. The write is taken under
     * mLock so intercept reads the latest value.
     */
    public void setResponseInterceptor(LiveDataCall.ResponseInterceptor interceptor) {
        synchronized (mLock) {
            mResponseInterceptor = interceptor;
        }
    }

    /**
     * Code using this client gets the same interceptors, including signing when present, and
     * whatever log level enableLog last set.
     */
    public OkHttpClient getOkHttpClient() {
        return mClient;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Takes effect for requests that reach the logging interceptor after this call; false returns
     * to the NONE level the constructor starts with.
     */
    public void enableLog(boolean enable) {
        if (enable) {
            mLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            mLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        }
    }

    /**
     * Copies the interceptor reference under the lock and invokes it outside, so a slow
     * interceptor cannot block setResponseInterceptor. totalTimeMill is forwarded untouched, and
     * with no interceptor the response comes back as given.
     */
    private ApiResponse intercept(ApiResponse response, int totalTimeMill) {
        LiveDataCall.ResponseInterceptor interceptor;
        synchronized (mLock) {
            interceptor = mResponseInterceptor;
        }

        if (interceptor != null) {
            return interceptor.intercept(response, totalTimeMill);
        } else {
            return response;
        }
    }

    /**
     * Sends a fresh User holding only tel and password. Its other fields keep their defaults, and
     * null ones are dropped by Gson's default settings.
     */
    public LiveDataCall<ApiResponse<User>> signIn(String tel, String password) {
        User user = new User();
        user.tel = tel;
        user.password = password;

        return mApiService.signIn(user);
    }

    public  LiveDataCall<ApiResponse<User>> getUserInfo(int uid) {
        Map<String, Object> data = new HashMap<>();
        data.put("uid", uid);
        return mApiService.getUserInfo(data);
    }

    /**
     * The body is {"uid": uid}. The response data type is Object, so Gson turns whatever JSON
     * comes back into maps, lists, strings, doubles or booleans.
     */
    public LiveDataCall<ApiResponse<Object>> deleteUser(int uid) {
        Map<String, Object> data = new HashMap<>();
        data.put("uid", uid);
        return mApiService.deleteUser(data);
    }

    /**
     * Sends the same User shape as signIn plus smsCode; resetPassword sends this identical shape
     * to a different endpoint.
     */
    public LiveDataCall<ApiResponse<EmptyDataBean>> signUp(String tel, String password, String smsCode) {
        User user = new User();
        user.tel = tel;
        user.password = password;
        user.smsCode = smsCode;

        return mApiService.signUp(user);
    }

    /**
     * Copies only token and uid from tokenUser, so a phone number, password or other field it
     * carries is not sent. tokenUser must be non-null.
     */
    public LiveDataCall<ApiResponse<ArrayList<HardwareGroup>>> load(User tokenUser) {
        User user = new User();
        user.token = tokenUser.token;
        user.uid = tokenUser.uid;

        return mApiService.load(user);
    }

    /**
     * Body is {"gid": gid}; the response list is parsed into IotDevice objects.
     */
    public LiveDataCall<ApiResponse<List<IotDevice>>> getDevice(int gid) {
        Map<String, Object> param = new HashMap<>();
        param.put("gid", gid);
        return mApiService.getDevice(param);
    }

    /**
     * The IotDevice is the body as is, so Gson writes all its non-transient, non-static fields.
     */
    public LiveDataCall<ApiResponse<EmptyDataBean>> updateDevice(IotDevice iotDevice) {
        return mApiService.updateDevice(iotDevice);
    }

    public LiveDataCall<ApiResponse<IotDevice>> addDevice(IotDevice iotDevice) {
        return mApiService.addDevice(iotDevice);
    }

    public LiveDataCall<ApiResponse<EmptyDataBean>> deleteDevice(IotDevice iotDevice) {
        return mApiService.deleteDevice(iotDevice);
    }

    public LiveDataCall<ApiResponse<Hardware>> addHardware(Hardware hardware) {
        return mApiService.addHardware(hardware);
    }

    public LiveDataCall<ApiResponse<EmptyDataBean>> updateHardware(Hardware hardware) {
        return mApiService.updateHardware(hardware);
    }

    public LiveDataCall<ApiResponse<EmptyDataBean>> deleteHardware(Hardware hardware) {
        return mApiService.deleteHardware(hardware);
    }

    public LiveDataCall<ApiResponse<EmptyDataBean>> getSmsCode(SmsCodeRequest smsCodeRequest) {
        return mApiService.getSmsCode(smsCodeRequest);
    }

    /**
     * Sends the same User shape as signUp, with password carrying the new password.
     */
    public LiveDataCall<ApiResponse<EmptyDataBean>> resetPassword(String tel, String newPassword, String smsCode) {
        User user = new User();
        user.tel = tel;
        user.password = newPassword;
        user.smsCode = smsCode;

        return mApiService.resetPassword(user);
    }

    /**
     * alarmPhone may be null, in which case the key is dropped from the JSON under Gson's default
     * settings. The created group is parsed from the response.
     */
    public LiveDataCall<ApiResponse<HardwareGroup>> addGroup(int uid, String name, String alarmPhone) {
        Map<String, Object> param = new HashMap<>();
        param.put("uid", uid);
        param.put("name", name);
        param.put("alarmPhone", alarmPhone);
        return mApiService.addGroup(param);
    }

    public LiveDataCall<ApiResponse<EmptyDataBean>> updateGroup(int gid, String groupName, String alarmPhone) {
        Map<String, Object> param = new HashMap<>();
        param.put("gid", gid);
        param.put("name", groupName);
        param.put("alarmPhone", alarmPhone);
        return mApiService.updateGroup(param);
    }

    /**
     * Only gid and uid are read from group; its other fields are not sent.
     */
    public LiveDataCall<ApiResponse<EmptyDataBean>> deleteGroup(HardwareGroup group) {
        Map<String, Object> param = new HashMap<>();
        param.put("gid", group.gid);
        param.put("uid", group.uid);
        return mApiService.deleteGroup(param);
    }

    public LiveDataCall<ApiResponse<ArrayList<HardwareGroup>>> getGroup(int uid) {
        Map<String, Object> param = new HashMap<>();
        param.put("uid", uid);
        return mApiService.getGroup(param);
    }

    /**
     * Identifies the member by phone. The initial capacity of 2 is only a sizing hint, and the map
     * grows to hold all three entries.
     */
    public LiveDataCall<ApiResponse<GroupUser>> addGroupAuth(int gid, String phone, int permission) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("gid", gid);
        param.put("phone", phone);
        param.put("permission", permission);
        return mApiService.addGroupAuth(param);
    }

    /**
     * Posts to the same group_auth_add endpoint as addGroupAuth but names the member by uid
     * instead of phone, e.g. {gid: 4, uid: 17, permission: 1}.
     */
    public LiveDataCall<ApiResponse<GroupUser>> updateGroupAuth(int gid, int tarUid, int permission) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("gid", gid);
        param.put("uid", tarUid);
        param.put("permission", permission);
        return mApiService.addGroupAuth(param);
    }

    public LiveDataCall<ApiResponse<EmptyDataBean>> deleteGroupAuth(int gid, int tarUid) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("gid", gid);
        param.put("uid", tarUid);
        return mApiService.deleteGroupAuth(param);
    }

    /**
     * Sends gid, uid and phone together in one body to group_change_owner.
     */
    public LiveDataCall<ApiResponse<EmptyDataBean>> groupOwnerChange(int gid, int tarUid, String phone) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("gid", gid);
        param.put("uid", tarUid);
        param.put("phone", phone);
        return mApiService.groupOwnerChange(param);
    }

    public LiveDataCall<ApiResponse<ArrayList<GroupUser>>> getGroupUserList(int gid) {
        Map<String, Object> param = new HashMap<>(1);
        param.put("gid", gid);
        return mApiService.getGroupUserList(param);
    }

    /**
     * Unlike the other group calls, this one sends the whole HardwareGroup as the body, not just
     * its gid.
     */
    public LiveDataCall<ApiResponse<ArrayList<Hardware>>> getHardware(HardwareGroup group) {
        return mApiService.getHardware(group);
    }

    public LiveDataCall<ApiResponse<EmptyDataBean>> sendCmd(@Body SendCmdRequest request) {
        return mApiService.sendCmd(request);
    }

    /**
     * keyValues is nested as a JSON object inside the body, and name goes under the key
     * description. For example: {uid: 1, devId: 9, keyValues: {power: 1}, description: "on"}.
     */
    public LiveDataCall<ApiResponse<EmptyDataBean>> sendCustomCmd(int uid, int devId, Map<String, Object> keyValues, String name) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("devId", devId);
        params.put("keyValues", keyValues);
        params.put("description", name);
        return mApiService.sendCustomCmd(params);
    }

    /**
     * Sends a POST with no body to the ezviz endpoint. The overload below instead picks an account
     * by id and uses the camera/platform path.
     */
    public LiveDataCall<ApiResponse<EzvizAccessTokenInfo>> getEzvizAccessToken() {
        return mApiService.getEzvizAccessToken();
    }

    public LiveDataCall<ApiResponse<EzvizAccessTokenInfo>> getEzvizAccessToken(int accountId) {
        Map<String, Object> param = new HashMap<>();
        param.put("accountId", accountId);
        return mApiService.getEzvizAccessToken(param);
    }

    /**
     * Uses the lowercase keys appid, token and expire, and the long expire is written as a JSON
     * number.
     */
    public LiveDataCall<ApiResponse<EmptyDataBean>> updateEzvizAccessToken(String appId, String accessToken, long expire) {
        Map<String, Object> param = new HashMap<>();
        param.put("appid", appId);
        param.put("token", accessToken);
        param.put("expire", expire);
        return mApiService.updateEzvizAccessToken(param);
    }

    /**
     * The body is a bare JSON array of ids, e.g. [3, 8], not an object.
     */
    public LiveDataCall<ApiResponse<ArrayList<TriggerCondition>>> getTriggerListByDevIds(List<Integer> devIds) {
        return mApiService.getTriggerListByDevIds(devIds);
    }

    public LiveDataCall<ApiResponse<TriggerCondition>> addTrigger(TriggerCondition triggerCondition) {
        return mApiService.addTrigger(triggerCondition);
    }

    /**
     * Fetching goes to /v1/trigger/get, while add, update and delete use /api/v1/trigger/...
     * paths.
     */
    public LiveDataCall<ApiResponse<TriggerCondition>> getTrigger(int triggerId) {
        Map<String, Object> param = new HashMap<>();
        param.put("id", triggerId);
        return mApiService.getTrigger(param);
    }

    public LiveDataCall<ApiResponse<TriggerCondition>> updateTrigger(TriggerCondition triggerCondition) {
        return mApiService.updateTrigger(triggerCondition);
    }

    public LiveDataCall<ApiResponse<EmptyDataBean>> deleteTrigger(int triggerId) {
        Map<String, Object> param = new HashMap<>();
        param.put("id", triggerId);
        return mApiService.deleteTrigger(param);
    }

    /**
     * The request is a TriggerAction, but the response is parsed as a TriggerActionViewModel.
     */
    public LiveDataCall<ApiResponse<TriggerActionViewModel>> addTriggerAction(TriggerAction triggerAction) {
        return mApiService.addTriggerAction(triggerAction);
    }

    public LiveDataCall<ApiResponse<TriggerActionViewModel>> updateTriggerAction(TriggerAction triggerAction) {
        return mApiService.updateTriggerAction(triggerAction);
    }

    public LiveDataCall<ApiResponse<EmptyDataBean>> deleteTriggerAction(int actionId) {
        Map<String, Object> param = new HashMap<>();
        param.put("id", actionId);
        return mApiService.deleteTriggerAction(param);
    }

    public LiveDataCall<ApiResponse<ArrayList<TriggerActionViewModel>>> getTriggerActionList(int triggerId) {
        Map<String, Object> param = new HashMap<>();
        param.put("triggerId", triggerId);
        return mApiService.getTriggerActionList(param);
    }

    /**
     * The boolean is encoded as 1 or 0, so enabled=false sends {triggerId: 5, enabled: 0}.
     */
    public LiveDataCall<ApiResponse<ArrayList<TriggerActionViewModel>>> enableTriggerActions(int triggerId, boolean enabled) {
        Map<String, Object> param = new HashMap<>();
        param.put("triggerId", triggerId);
        param.put("enabled", enabled ? 1 : 0);
        return mApiService.enableTriggerActions(param);
    }

    /**
     * Uses the same trigger/action/get endpoint as getTriggerActionList; only the key differs,
     * taskId instead of triggerId.
     */
    public LiveDataCall<ApiResponse<ArrayList<TriggerActionViewModel>>> getTaskActionList(int taskId) {
        Map<String, Object> param = new HashMap<>();
        param.put("taskId", taskId);
        return mApiService.getTriggerActionList(param);
    }

    /**
     * Uses the same trigger/action_enable endpoint as enableTriggerActions, keyed by taskId, with
     * true sent as 1.
     */
    public LiveDataCall<ApiResponse<ArrayList<TriggerActionViewModel>>> enableTaskActions(int taskId, boolean enabled) {
        Map<String, Object> param = new HashMap<>();
        param.put("taskId", taskId);
        param.put("enabled", enabled ? 1 : 0);
        return mApiService.enableTriggerActions(param);
    }

    /**
     * The time bounds go out as raw longs under the lowercase keys timestart and timeend. No unit
     * conversion happens here.
     */
    public LiveDataCall<ApiResponse<ArrayList<TriggerHistory>>> getTriggerHistory(int uid, long timeStart, long timeEnd) {
        Map<String, Object> param = new HashMap<>();
        param.put("uid", uid);
        param.put("timestart", timeStart);
        param.put("timeend", timeEnd);
        return mApiService.getTriggerHistory(param);
    }

    public LiveDataCall<ApiResponse<TimedTask>> addTask(TimedTask task) {
        return mApiService.addTask(task);
    }

    public LiveDataCall<ApiResponse<TimedTask>> getTask(int taskId) {
        Map<String, Object> param = new HashMap<>();
        param.put("id", taskId);
        return mApiService.getTask(param);
    }

    public LiveDataCall<ApiResponse<TimedTask>> updateTask(TimedTask task) {
        return mApiService.updateTask(task);
    }

    public LiveDataCall<ApiResponse<EmptyDataBean>> deleteTask(int taskId) {
        Map<String, Object> param = new HashMap<>();
        param.put("id", taskId);
        return mApiService.deleteTask(param);
    }

    public LiveDataCall<ApiResponse<ArrayList<TimedTask>>> listTask(int gid) {
        Map<String, Object> param = new HashMap<>();
        param.put("gid", gid);
        return mApiService.listTask(param);
    }

    /**
     * Reuses CronDescrition as the request: cron and locale as given, with count stored in
     * nextTimes. For example, count 3 sends nextTimes 3.
     */
    public LiveDataCall<ApiResponse<CronDescrition>> getCronDescription(String cron, String locale, int count) {
        CronDescrition request = new CronDescrition();
        request.cron = cron;
        request.locale = locale;
        request.nextTimes = count;
        return mApiService.getCronDescription(request);
    }

    /**
     * The product key is fixed to common. This is the only call under /api/v2.
     */
    public LiveDataCall<ApiResponse<AppVersion>> appLatestVersion() {
        Map<String, Object> param = new HashMap<>();
        param.put("product", "common");
        return mApiService.appLatestVersion(param);
    }

    /**
     * Sends no body; the response data is parsed as a plain string.
     */
    public LiveDataCall<ApiResponse<String>> getAdinfo() {
        return mApiService.getAdinfo();
    }

    /**
     * orderList keeps the caller's list order, so [7, 3, 5] is sent in exactly that sequence for
     * group gid.
     */
    public LiveDataCall<ApiResponse<EmptyDataBean>> sortHardware(int gid, List<Integer> hwIds) {
        Map<String, Object> param = new HashMap<>();
        param.put("gid", gid);
        param.put("orderList", hwIds);
        return mApiService.sortHardware(param);
    }

    public LiveDataCall<ApiResponse<CameraPlaformAccount>> addCameraPlatformAccount(CameraPlaformAccount account) {
        return mApiService.addCameraPlatformAccount(account);
    }

    public LiveDataCall<ApiResponse<EmptyDataBean>> deleteCameraPlatformAccount(int id) {
        Map<String, Object> param = new HashMap<>();
        param.put("id", id);
        return mApiService.deleteCameraPlatformAccount(param);
    }

    public LiveDataCall<ApiResponse<ArrayList<CameraPlaformAccount>>> listCameraPlatformAccounts(int gid) {
        Map<String, Object> param = new HashMap<>();
        param.put("gid", gid);
        return mApiService.listCameraPlatformAccounts(param);
    }

    /**
     * The lookup is keyed by the iccid string as given.
     */
    public LiveDataCall<ApiResponse<SimCardInfo>> getSimCardInfo(String iccid) {
        Map<String, Object> param = new HashMap<>();
        param.put("iccid", iccid);
        return mApiService.getSimCardInfo(param);
    }

    public LiveDataCall<ApiResponse<Scene>> addScene(Scene scene) {
        return mApiService.addScene(scene);
    }

    public LiveDataCall<ApiResponse<Scene>> getScene(int sceneId) {
        Map<String, Object> param = new HashMap<>();
        param.put("id", sceneId);
        return mApiService.getScene(param);
    }

    public LiveDataCall<ApiResponse<Scene>> editScene(Scene scene) {
        return mApiService.editScene(scene);
    }

    public LiveDataCall<ApiResponse<EmptyDataBean>> deleteScene(int sceneId) {
        Map<String, Object> param = new HashMap<>();
        param.put("id", sceneId);
        return mApiService.deleteScene(param);
    }

    public LiveDataCall<ApiResponse<List<Scene>>> listScene(int gid) {
        Map<String, Object> param = new HashMap<>();
        param.put("gid", gid);
        return mApiService.listScene(param);
    }

    public LiveDataCall<ApiResponse<SceneAction>> addSceneAction(SceneAction action) {
        return mApiService.addSceneAction(action);
    }

    public LiveDataCall<ApiResponse<EmptyDataBean>> deleteSceneAction(int actionId) {
        Map<String, Object> param = new HashMap<>();
        param.put("id", actionId);
        return mApiService.deleteSceneAction(param);
    }

    /**
     * The scene id goes under the key sid here and in runScene, but under id in getScene and
     * deleteScene.
     */
    public LiveDataCall<ApiResponse<List<SceneAction>>> listSceneAction(int sceneId) {
        Map<String, Object> param = new HashMap<>();
        param.put("sid", sceneId);
        return mApiService.listSceneAction(param);
    }

    public LiveDataCall<ApiResponse<EmptyDataBean>> runScene(int uid, int sceneId) {
        Map<String, Object> param = new HashMap<>();
        param.put("uid", uid);
        param.put("sid", sceneId);
        return mApiService.runScene(param);
    }

    public LiveDataCall<ApiResponse<List<UserNotification>>> listNotification(int uid) {
        Map<String, Object> param = new HashMap<>();
        param.put("uid", uid);
        return mApiService.listNotification(param);
    }

    /**
     * Acknowledges one notification, whose id is sent under the key id.
     */
    public LiveDataCall<ApiResponse<EmptyDataBean>> ackNotification(int nid) {
        Map<String, Object> param = new HashMap<>();
        param.put("id", nid);
        return mApiService.ackNotification(param);
    }

    /**
     * The sensor address goes under the key addr, and the times use the same timestart and timeend
     * keys as getTriggerHistory.
     */
    public LiveDataCall<ApiResponse<List<HistoryDataItem>>> getHistoryData(String mac, String sensorAddr, long startTime, long endTime) {
        Map<String, Object> param = new HashMap<>();
        param.put("mac", mac);
        param.put("addr", sensorAddr);
        param.put("timestart", startTime);
        param.put("timeend", endTime);
        return mApiService.getHistoryData(param);
    }

    /**
     * Keyed by the hardware id hwId, with the same timestart and timeend range keys.
     */
    public LiveDataCall<ApiResponse<List<HistoryControlRecord>>> getControlRecord(int hwId, long timeStart, long timeEnd) {
        Map<String, Object> param = new HashMap<>();
        param.put("hwId", hwId);
        param.put("timestart", timeStart);
        param.put("timeend", timeEnd);
        return mApiService.getControlRecord(param);
    }

    /**
     * Retrofit contract for the backend: each method is a POST to the path in its annotation, and
     * every path is absolute against the base URL's host. Each return type must be LiveDataCall so
     * LiveDataCallAdapterFactory can adapt it. The interface is package-private, so outside code
     * reaches the endpoints only through HttpApi.
     */
    interface IHttpApi {
        // 后台接口
        // 用户相关接口
        @POST("/api/v1/get_sms_code")
        LiveDataCall<ApiResponse<EmptyDataBean>> getSmsCode(@Body SmsCodeRequest smsCodeRequest);

        @POST("/api/v1/sign_in")
        LiveDataCall<ApiResponse<User>> signIn(@Body User loginBody);

        @POST("/api/v1/sign_up")
        LiveDataCall<ApiResponse<EmptyDataBean>> signUp(@Body User loginBody);

        @POST("/api/v1/reset_password")
        LiveDataCall<ApiResponse<EmptyDataBean>> resetPassword(@Body User user);

        /**
         * This path lacks the /api prefix that most other paths carry.
         */
        @POST("/v1/user/get")
        LiveDataCall<ApiResponse<User>> getUserInfo(@Body Map<String, Object> param);

        /**
         * 用于实现用户注销
         * data.uid 需要注销的用户 id
         */
        @POST("/api/v1/user/delete")
        LiveDataCall<ApiResponse<Object>> deleteUser(@Body Map<String, Object> param);

        // hardware group 接口
        @POST("/api/v1/load")
        LiveDataCall<ApiResponse<ArrayList<HardwareGroup>>> load(@Body User tokenUser);

        @POST("/api/v1/get_device")
        LiveDataCall<ApiResponse<List<IotDevice>>> getDevice(@Body Map<String, Object> param);

        @POST("/api/v1/update_device")
        LiveDataCall<ApiResponse<EmptyDataBean>> updateDevice(@Body IotDevice iotDevice);

        @POST("/api/v1/device/add")
        LiveDataCall<ApiResponse<IotDevice>> addDevice(@Body IotDevice iotDevice);

        @POST("/api/v1/device/delete")
        LiveDataCall<ApiResponse<EmptyDataBean>> deleteDevice(@Body IotDevice iotDevice);

        @POST("/api/v1/add_hardware")
        LiveDataCall<ApiResponse<Hardware>> addHardware(@Body Hardware hardware);

        @POST("/api/v1/update_hardware")
        LiveDataCall<ApiResponse<EmptyDataBean>> updateHardware(@Body Hardware hardware);

        @POST("/api/v1/delete_hardware")
        LiveDataCall<ApiResponse<EmptyDataBean>> deleteHardware(@Body Hardware hardware);

        @POST("/api/v1/add_group")
        LiveDataCall<ApiResponse<HardwareGroup>> addGroup(@Body Map<String, Object> param);

        @POST("/api/v1/update_group")
        LiveDataCall<ApiResponse<EmptyDataBean>> updateGroup(@Body Map<String, Object> param);

        @POST("/api/v1/delete_group")
        LiveDataCall<ApiResponse<EmptyDataBean>> deleteGroup(@Body Map<String, Object> param);

        @POST("/api/v1/get_group")
        LiveDataCall<ApiResponse<ArrayList<HardwareGroup>>> getGroup(@Body Map<String, Object> param);

        @POST("/api/v1/group_auth_add")
        LiveDataCall<ApiResponse<GroupUser>> addGroupAuth(@Body Map<String, Object> param);

        @POST("/api/v1/group_auth_delete")
        LiveDataCall<ApiResponse<EmptyDataBean>> deleteGroupAuth(@Body Map<String, Object> param);

        @POST("/api/v1/group_change_owner")
        LiveDataCall<ApiResponse<EmptyDataBean>> groupOwnerChange(@Body Map<String, Object> param);

        @POST("/api/v1/group_user_list")
        LiveDataCall<ApiResponse<ArrayList<GroupUser>>> getGroupUserList(@Body Map<String, Object> param);

        @POST("/api/v1/get_hardware")
        LiveDataCall<ApiResponse<ArrayList<Hardware>>> getHardware(@Body HardwareGroup group);

        @POST("/api/v1/send_cmd")
        LiveDataCall<ApiResponse<EmptyDataBean>> sendCmd(@Body SendCmdRequest cmdRequest);

        @POST("/api/v1/send_customed_cmd")
        LiveDataCall<ApiResponse<EmptyDataBean>> sendCustomCmd(@Body Map<String, Object> params);

        /**
         * The overloaded getEzvizAccessToken methods work with Retrofit because each has its own
         * annotation and path.
         */
        @POST("/api/v1/ezviz/get_access_token")
        LiveDataCall<ApiResponse<EzvizAccessTokenInfo>> getEzvizAccessToken();

        @POST("/api/v1/camera/platform/get_token")
        LiveDataCall<ApiResponse<EzvizAccessTokenInfo>> getEzvizAccessToken(@Body Map<String, Object> params);

        @POST("/api/v1/camera/platform/update_token")
        LiveDataCall<ApiResponse<EmptyDataBean>> updateEzvizAccessToken(@Body Map<String, Object> param);

        @POST("/api/v1/trigger/list_by_devids")
        LiveDataCall<ApiResponse<ArrayList<TriggerCondition>>> getTriggerListByDevIds(@Body List<Integer> devIds);

        @POST("/api/v1/trigger/add")
        LiveDataCall<ApiResponse<TriggerCondition>> addTrigger(@Body TriggerCondition trigger);

        @POST("/api/v1/trigger/delete")
        LiveDataCall<ApiResponse<EmptyDataBean>> deleteTrigger(@Body Map<String, Object> param);

        @POST("/v1/trigger/get")
        LiveDataCall<ApiResponse<TriggerCondition>> getTrigger(@Body Map<String, Object> param);

        @POST("/api/v1/trigger/update")
        LiveDataCall<ApiResponse<TriggerCondition>> updateTrigger(@Body TriggerCondition trigger);

        @POST("/api/v1/trigger/action/add")
        LiveDataCall<ApiResponse<TriggerActionViewModel>> addTriggerAction(@Body TriggerAction triggerAction);

        @POST("/api/v1/trigger/action/update")
        LiveDataCall<ApiResponse<TriggerActionViewModel>> updateTriggerAction(@Body TriggerAction triggerAction);

        @POST("/api/v1/trigger/action/delete")
        LiveDataCall<ApiResponse<EmptyDataBean>> deleteTriggerAction(@Body Map<String, Object> param);

        @POST("/api/v1/trigger/action/get")
        LiveDataCall<ApiResponse<ArrayList<TriggerActionViewModel>>> getTriggerActionList(@Body Map<String, Object> param);

        @POST("/api/v1/trigger/action_enable")
        LiveDataCall<ApiResponse<ArrayList<TriggerActionViewModel>>> enableTriggerActions(@Body Map<String, Object> param);

        @POST("/api/v1/trigger/history")
        LiveDataCall<ApiResponse<ArrayList<TriggerHistory>>> getTriggerHistory(@Body Map<String, Object> param);

        @POST("/api/v1/task/add")
        LiveDataCall<ApiResponse<TimedTask>> addTask(@Body TimedTask request);

        @POST("/v1/task/get")
        LiveDataCall<ApiResponse<TimedTask>> getTask(@Body Map<String, Object> param);

        @POST("/api/v1/task/update")
        LiveDataCall<ApiResponse<TimedTask>> updateTask(@Body TimedTask task);

        @POST("/api/v1/task/delete")
        LiveDataCall<ApiResponse<EmptyDataBean>> deleteTask(@Body Map<String, Object> param);

        @POST("/api/v1/task/list")
        LiveDataCall<ApiResponse<ArrayList<TimedTask>>> listTask(@Body Map<String, Object> param);

        @POST("/api/v1/cron/interpret")
        LiveDataCall<ApiResponse<CronDescrition>> getCronDescription(@Body CronDescrition request);

        @POST("/api/v2/app_version/android")
        LiveDataCall<ApiResponse<AppVersion>> appLatestVersion(@Body Map<String, Object> param);

        @POST("/api/v1/ad")
        LiveDataCall<ApiResponse<String>> getAdinfo();

        @POST("/api/v1/order_hardware")
        LiveDataCall<ApiResponse<EmptyDataBean>> sortHardware(@Body Map<String, Object> param);

        @POST("/api/v1/camera/platform/add_account")
        LiveDataCall<ApiResponse<CameraPlaformAccount>> addCameraPlatformAccount(@Body CameraPlaformAccount param);

        @POST("/api/v1/camera/platform/del_account")
        LiveDataCall<ApiResponse<EmptyDataBean>> deleteCameraPlatformAccount(@Body Map<String, Object> param);

        @POST("/api/v1/camera/platform/list_account")
        LiveDataCall<ApiResponse<ArrayList<CameraPlaformAccount>>> listCameraPlatformAccounts(@Body Map<String, Object> param);

        @POST("/api/v1/sim/get_info")
        LiveDataCall<ApiResponse<SimCardInfo>> getSimCardInfo(@Body Map<String, Object> param);

        @POST("/api/v1/scene/add")
        LiveDataCall<ApiResponse<Scene>> addScene(@Body Scene param);

        @POST("/v1/scene/get")
        LiveDataCall<ApiResponse<Scene>> getScene(@Body Map<String, Object> param);

        @POST("/api/v1/scene/edit")
        LiveDataCall<ApiResponse<Scene>> editScene(@Body Scene param);

        @POST("/api/v1/scene/delete")
        LiveDataCall<ApiResponse<EmptyDataBean>> deleteScene(@Body Map<String, Object> param);

        @POST("/api/v1/scene/list")
        LiveDataCall<ApiResponse<List<Scene>>> listScene(@Body Map<String, Object> param);

        @POST("/api/v1/scene/action/add")
        LiveDataCall<ApiResponse<SceneAction>> addSceneAction(@Body SceneAction param);

        @POST("/api/v1/scene/action/delete")
        LiveDataCall<ApiResponse<EmptyDataBean>> deleteSceneAction(@Body Map<String, Object> param);

        @POST("/api/v1/scene/action/list")
        LiveDataCall<ApiResponse<List<SceneAction>>> listSceneAction(@Body Map<String, Object> param);

        @POST("/api/v1/scene/run")
        LiveDataCall<ApiResponse<EmptyDataBean>> runScene(@Body Map<String, Object> param);

        @POST("/api/v1/notify/list")
        LiveDataCall<ApiResponse<List<UserNotification>>> listNotification(@Body Map<String, Object> param);

        @POST("/api/v1/notify/ack")
        LiveDataCall<ApiResponse<EmptyDataBean>> ackNotification(@Body Map<String, Object> param);

        @POST("/v1/history/get")
        LiveDataCall<ApiResponse<List<HistoryDataItem>>> getHistoryData(@Body Map<String, Object> param);

        @POST("/v1/history/control")
        LiveDataCall<ApiResponse<List<HistoryControlRecord>>> getControlRecord(@Body Map<String, Object> param);
    }

}
