/*
 * Runs an in-memory HTTP, MQTT and UDP service for the app to talk to. handle passes each HTTP
 * request to cameraPlatform, stub or api according to its path prefix. A Refusal thrown below
 * becomes the JSON answer's result, message and HTTP status, and any other RuntimeException
 * becomes result 1000. Every map and history list is read and changed only while holding the lock
 * on this object, which both handle and serveLan take, and most answers hand out deep copies of
 * the stored JSON objects. Ids come from next, with one counter per kind starting at 1, and access
 * comes from members, where need checks the caller's bits and OWNER passes every check. Device
 * changes flow through command and setValues, which update values, append history rows and publish
 * on the broker started in start; checkTriggers and runActions turn a tester's reading into alert
 * rows and further commands, while the delete methods cascade from a user to its owned groups,
 * their devices, hardware, triggers and actions.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * A stand-in for the app's cloud, so that the app can run on this machine against something that
 * answers. It is not the real service: it starts empty, keeps everything in memory and answers
 * only from what the app and a tester tell it. It serves, all on 127.0.0.1:
 * <ul>
 * <li>the HTTP API of {@code HttpApi.IHttpApi} (POST, JSON body, answers
 * {@code {"result":0,"message":"...","data":...}}; every call but the account ones needs a known
 * {@code corx-token} header, else HTTP 401); SMS codes are printed on this console;</li>
 * <li>the camera open platform ({@code /api/lapp/token/get}, {@code /api/lapp/device/add},
 * {@code /api/lapp/device/delete}, form bodies) on the same HTTP port;</li>
 * <li>an MQTT broker (embedded Moquette, any user name and password): device values on
 * {@code /v1/corx/data/<mac>}, online state on {@code /device/state/<mac>} (retained), trigger
 * alerts on {@code /v2/corx/alert/<mac>};</li>
 * <li>LAN devices answering the app's UDP scan and configuration frames;</li>
 * <li>a tester's input, POST {@code /stub/reading|state|notice|sim|version|lan|task|sms} (JSON, no
 * token); a reading that meets a trigger runs its actions when they are on,
 * {@code /stub/task {"id"}} runs an enabled task's actions now, as its cron clock would, and
 * {@code /stub/sim} with a {@code mac} gives that device the card's {@code iccid}.</li>
 * </ul>
 * Start: {@code stubs/server/run [-Dstub.http.port=8480] [-Dstub.mqtt.port=18830]
 * [-Dstub.udp.port=60000]} (builds with Maven when needed, then runs this class).
 */
public class StubServer {

    static final String HOST = "127.0.0.1";
    static final int VIEW = 1, CONTROL = 2, EDIT = 4, OWNER = 0xFFFF;
    static final DateTimeFormatter TAOS_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    static final DateTimeFormatter ALERT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter PLAIN_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Paths reachable without a token. */
    static final Set<String> OPEN = Set.of("/api/v1/get_sms_code", "/api/v1/sign_up",
            "/api/v1/reset_password", "/api/v1/sign_in");

    /** A refusal: the answer's result and message (and the HTTP status, 200 unless told). */
    static class Refusal extends RuntimeException {
        final int code;
        final int status;

        Refusal(int code, String message) {
            this(code, message, 200);
        }

        Refusal(int code, String message, int status) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    record DataRow(String mac, String addr, long ms, JsonArray row) {}

    record ControlRow(int hwId, long ms, JsonArray row) {}

    record AlertRow(int gid, long ms, JsonObject entry) {}

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private Server broker;

    // ---- everything the stand-in knows, guarded by "this" ----
    private final Map<String, Integer> seq = new HashMap<>();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<Integer, JsonObject> groups = new LinkedHashMap<>();
    /** gid -> uid -> permission bits (the owner has 0xFFFF). */
    private final Map<Integer, Map<Integer, Integer>> members = new HashMap<>();
    private final Map<Integer, JsonObject> devices = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> hardware = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> scenes = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> sceneActions = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> tasks = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> triggers = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> triggerActions = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> cameraAccounts = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> notices = new LinkedHashMap<>();
    private final Map<String, JsonObject> sims = new HashMap<>();
    private JsonObject appVersion;
    /** mac -> the device's current values, addr -> value. */
    private final Map<String, JsonObject> values = new HashMap<>();
    private final Map<String, Boolean> online = new HashMap<>();
    private final List<DataRow> dataHistory = new ArrayList<>();
    private final List<ControlRow> controlHistory = new ArrayList<>();
    private final List<AlertRow> alertHistory = new ArrayList<>();
    /** MACs of the LAN devices that answer UDP scans. */
    private final Set<String> lanMacs = new LinkedHashSet<>();
    /** Camera platform: accessToken -> appKey, appKey -> device serials. */
    private final Map<String, String> ysTokens = new HashMap<>();
    private final Map<String, Set<String>> ysDevices = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.getInteger("stub.http.port", 8480);
        int mqttPort = Integer.getInteger("stub.mqtt.port", 18830);
        int udpPort = Integer.getInteger("stub.udp.port", 60000);
        new StubServer().start(httpPort, mqttPort, udpPort);
    }

    void start(int httpPort, int mqttPort, int udpPort) throws IOException {
        Properties p = new Properties();
        p.setProperty("host", HOST);
        p.setProperty("port", String.valueOf(mqttPort));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("use_metrics", "false");
        p.setProperty("use_bugsnag", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(p));

        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();

        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(HOST, udpPort));
        Thread lan = new Thread(() -> serveLan(udp), "lan-devices");
        lan.setDaemon(true);
        lan.start();

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            http.stop(0);
            udp.close();
            broker.stopServer();
        }));
        System.out.printf("stub cloud ready: http://%s:%d (API and camera platform), mqtt tcp://%s:%d, udp %s:%d%n",
                HOST, httpPort, HOST, mqttPort, HOST, udpPort);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JsonObject out;
        try {
            synchronized (this) {
                if (path.startsWith("/api/lapp/")) {
                    out = cameraPlatform(path, form(body));
                } else if (path.startsWith("/stub/")) {
                    out = answer(0, "ok", stub(path, obj(parse(body))));
                } else {
                    Integer me = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("corx-token")));
                    if (me == null && !OPEN.contains(path)) {
                        throw new Refusal(401, "登录信息无效", 401);
                    }
                    out = answer(0, "ok", api(path, parse(body), me == null ? 0 : me));
                }
            }
        } catch (Refusal r) {
            status = r.status;
            out = answer(r.code, r.getMessage(), null);
        } catch (RuntimeException e) {
            out = answer(1000, "参数错误: " + e.getMessage(), null);
        }
        System.out.printf("%s %s -> %s %s%n", ex.getRequestMethod(), path,
                out.has("code") ? out.get("code").getAsString() : out.get("result").getAsString(),
                out.get(out.has("msg") ? "msg" : "message").getAsString());
        byte[] bytes = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JsonObject answer(int result, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("message", message);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    /** The app's API. me is the caller's uid (0 on the open paths). */
    private JsonElement api(String path, JsonElement body, int me) {
        JsonObject b = obj(body);
        switch (path) {
            // ---- account
            case "/api/v1/get_sms_code": {
                String tel = str(b, "mobile");
                require(!empty(tel), "手机号不能为空");
                String code = String.format("%06d", random.nextInt(1_000_000));
                smsCodes.put(tel, code);
                System.out.println("[SMS] " + tel + " 验证码: " + code);
                return null;
            }
            case "/api/v1/sign_up": {
                String tel = checkSmsCode(b);
                if (userByTel(tel) != null) throw new Refusal(1003, "该手机号已注册");
                require(!empty(str(b, "password")), "密码不能为空");
                JsonObject u = new JsonObject();
                u.addProperty("uid", next("user"));
                u.addProperty("tel", tel);
                u.addProperty("password", str(b, "password"));
                u.addProperty("name", "");
                users.put(num(u, "uid"), u);
                smsCodes.remove(tel);
                return null;
            }
            case "/api/v1/reset_password": {
                String tel = checkSmsCode(b);
                JsonObject u = userByTel(tel);
                if (u == null) throw new Refusal(1004, "该手机号未注册");
                require(!empty(str(b, "password")), "密码不能为空");
                u.addProperty("password", str(b, "password"));
                int uid = num(u, "uid");
                tokens.values().removeIf(v -> v == uid);
                smsCodes.remove(tel);
                return null;
            }
            case "/api/v1/sign_in": {
                JsonObject u = userByTel(str(b, "tel"));
                if (u == null || !str(u, "password").equals(str(b, "password"))) {
                    throw new Refusal(1001, "手机号或密码错误");
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, num(u, "uid"));
                JsonObject r = publicUser(u);
                r.addProperty("token", token);
                return r;
            }
            case "/v1/user/get":
                return publicUser(users.get(num(b, "uid")));
            case "/api/v1/user/delete": {
                if (num(b, "uid") != me) throw new Refusal(1005, "只能注销自己的帐号");
                deleteUser(me);
                return null;
            }

            // ---- groups and members
            case "/api/v1/load":
            case "/api/v1/get_group": {
                JsonArray a = new JsonArray();
                for (JsonObject g : groups.values()) {
                    if (authOf(num(g, "gid"), me) != 0) a.add(groupView(g, me));
                }
                return a;
            }
            case "/api/v1/add_group": {
                require(!empty(str(b, "name")), "名称不能为空");
                JsonObject g = new JsonObject();
                g.addProperty("gid", next("group"));
                g.addProperty("name", str(b, "name"));
                g.addProperty("alarmPhone", str(b, "alarmPhone"));
                g.addProperty("uid", me);
                groups.put(num(g, "gid"), g);
                members.put(num(g, "gid"), new LinkedHashMap<>(Map.of(me, OWNER)));
                return groupView(g, me);
            }
            case "/api/v1/update_group": {
                JsonObject g = group(num(b, "gid"));
                need(num(g, "gid"), me, EDIT);
                if (b.has("name")) g.add("name", b.get("name"));
                if (b.has("alarmPhone")) g.add("alarmPhone", b.get("alarmPhone"));
                return null;
            }
            case "/api/v1/delete_group": {
                int gid = num(group(num(b, "gid")), "gid");
                need(gid, me, OWNER);
                if (devices.values().stream().anyMatch(d -> num(d, "gid") == gid)) {
                    throw new Refusal(1006, "分组中还有设备，请先删除设备");
                }
                deleteGroup(gid);
                return null;
            }
            case "/api/v1/group_user_list": {
                int gid = num(group(num(b, "gid")), "gid");
                need(gid, me, VIEW);
                JsonArray a = new JsonArray();
                for (int uid : members.get(gid).keySet()) a.add(groupUser(gid, uid));
                return a;
            }
            case "/api/v1/group_auth_add": {
                int gid = num(group(num(b, "gid")), "gid");
                need(gid, me, OWNER);
                int permission = num(b, "permission");
                require(permission > 0 && permission < OWNER, "权限无效");
                Map<Integer, Integer> m = members.get(gid);
                int uid;
                if (b.has("phone")) {
                    JsonObject u = userByTel(str(b, "phone"));
                    if (u == null) throw new Refusal(1004, "该手机号未注册");
                    uid = num(u, "uid");
                    if (m.containsKey(uid)) throw new Refusal(1003, "该用户已在分组中");
                } else {
                    uid = num(b, "uid");
                    if (!m.containsKey(uid)) throw new Refusal(1004, "该用户不在分组中");
                    if (m.get(uid) == OWNER) throw new Refusal(1005, "不能修改管理员的权限");
                }
                m.put(uid, permission);
                return groupUser(gid, uid);
            }
            case "/api/v1/group_auth_delete": {
                int gid = num(group(num(b, "gid")), "gid");
                need(gid, me, OWNER);
                Integer auth = members.get(gid).get(num(b, "uid"));
                if (auth == null) throw new Refusal(1004, "该用户不在分组中");
                if (auth == OWNER) throw new Refusal(1005, "不能移除管理员");
                members.get(gid).remove(num(b, "uid"));
                return null;
            }
            case "/api/v1/group_change_owner": {
                JsonObject g = group(num(b, "gid"));
                int gid = num(g, "gid");
                need(gid, me, OWNER);
                JsonObject u = userByTel(str(b, "phone"));
                if (u == null) throw new Refusal(1004, "该手机号未注册");
                int uid = num(u, "uid");
                if (uid == me) throw new Refusal(1000, "不能转给自己");
                members.get(gid).remove(me);
                members.get(gid).put(uid, OWNER);
                g.addProperty("uid", uid);
                return null;
            }

            // ---- devices
            case "/api/v1/get_device": {
                int gid = num(group(num(b, "gid")), "gid");
                need(gid, me, VIEW);
                JsonArray a = new JsonArray();
                for (JsonObject d : devices.values()) {
                    if (num(d, "gid") == gid) a.add(deviceView(d, authOf(gid, me)));
                }
                return a;
            }
            case "/api/v1/device/add": {
                int gid = num(group(num(b, "gid")), "gid");
                need(gid, me, EDIT);
                String mac = str(b, "mac");
                require(!empty(mac), "MAC不能为空");
                if (deviceByMac(mac) != null) throw new Refusal(1003, "设备已存在");
                JsonObject d = b.deepCopy();
                d.remove("auth");
                d.addProperty("id", next("device"));
                d.addProperty("uid", me);
                devices.put(num(d, "id"), d);
                values.put(mac, new JsonObject());
                online.put(mac, true);
                publishState(mac);
                return deviceView(d, authOf(gid, me));
            }
            case "/api/v1/update_device": {
                JsonObject d = device(num(b, "id"));
                need(num(d, "gid"), me, EDIT);
                for (Map.Entry<String, JsonElement> e : b.entrySet()) {
                    if (!Set.of("id", "gid", "uid", "mac", "auth").contains(e.getKey())) d.add(e.getKey(), e.getValue());
                }
                return null;
            }
            case "/api/v1/device/delete": {
                JsonObject d = device(num(b, "id"));
                need(num(d, "gid"), me, EDIT);
                deleteDevice(num(d, "id"));
                return null;
            }

            // ---- hardware
            case "/api/v1/add_hardware": {
                JsonObject d = device(num(b, "devId"));
                int gid = num(d, "gid");
                need(gid, me, EDIT);
                require(!empty(str(b, "addr")), "地址不能为空");
                for (JsonObject h : hardware.values()) {
                    if (num(h, "devId") == num(d, "id") && num(h, "type") == num(b, "type")
                            && str(h, "addr").equals(str(b, "addr"))) {
                        throw new Refusal(1003, "该设备已有此地址的硬件");
                    }
                }
                JsonObject h = b.deepCopy();
                h.addProperty("id", next("hardware"));
                h.addProperty("mac", str(d, "mac"));
                h.addProperty("order", hardware.values().stream().filter(x -> gidOfHw(x) == gid)
                        .mapToInt(x -> num(x, "order")).max().orElse(-1) + 1);
                hardware.put(num(h, "id"), h);
                return h.deepCopy();
            }
            case "/api/v1/update_hardware": {
                JsonObject h = hw(num(b, "id"));
                need(gidOfHw(h), me, EDIT);
                JsonObject d = device(num(b, "devId"));
                need(num(d, "gid"), me, EDIT);
                for (Map.Entry<String, JsonElement> e : b.entrySet()) {
                    if (!Set.of("id", "order").contains(e.getKey())) h.add(e.getKey(), e.getValue());
                }
                h.addProperty("mac", str(d, "mac"));
                return null;
            }
            case "/api/v1/delete_hardware": {
                JsonObject h = hw(num(b, "id"));
                need(gidOfHw(h), me, EDIT);
                deleteHardware(num(h, "id"));
                return null;
            }
            case "/api/v1/order_hardware": {
                int gid = num(group(num(b, "gid")), "gid");
                need(gid, me, EDIT);
                JsonArray ids = b.getAsJsonArray("orderList");
                for (int i = 0; i < ids.size(); i++) {
                    JsonObject h = hardware.get(ids.get(i).getAsInt());
                    if (h != null && gidOfHw(h) == gid) h.addProperty("order", i);
                }
                return null;
            }

            // ---- commands
            case "/api/v1/send_cmd": {
                JsonObject h = hw(b.has("hwId") ? num(b, "hwId") : num(b, "id"));
                JsonObject d = device(num(h, "devId"));
                need(num(d, "gid"), me, CONTROL);
                JsonObject kv = new JsonObject();
                kv.add(str(h, "addr"), b.get("value"));
                if (!empty(str(h, "addr2")) && b.has("value2") && !b.get("value2").isJsonNull()) {
                    kv.add(str(h, "addr2"), b.get("value2"));
                }
                if (!command(d, kv, me, 1, 0, null)) throw new Refusal(2003, "设备未响应");
                return null;
            }
            case "/api/v1/send_customed_cmd": {
                JsonObject d = device(num(b, "devId"));
                need(num(d, "gid"), me, CONTROL);
                JsonObject kv = b.getAsJsonObject("keyValues");
                require(kv != null && kv.size() > 0, "命令为空");
                if (!command(d, kv, me, 1, 0, str(b, "description"))) throw new Refusal(2003, "设备未响应");
                return null;
            }
            case "/api/v1/scene/run": {
                JsonObject s = scene(num(b, "sid"));
                need(num(s, "gid"), me, CONTROL);
                for (JsonObject a : sceneActions.values()) {
                    JsonObject h = hardware.get(num(a, "hwId"));
                    if (num(a, "sid") != num(s, "id") || h == null) continue;
                    command(device(num(h, "devId")), actionValues(h, num(a, "action")), me, 4, num(s, "id"), null);
                }
                return null;
            }

            // ---- scenes
            case "/api/v1/scene/add": {
                int gid = num(group(num(b, "gid")), "gid");
                need(gid, me, EDIT);
                JsonObject s = b.deepCopy();
                s.addProperty("id", next("scene"));
                scenes.put(num(s, "id"), s);
                return s.deepCopy();
            }
            case "/v1/scene/get": {
                JsonObject s = scenes.get(num(b, "id"));
                if (s == null) return null;
                need(num(s, "gid"), me, VIEW);
                return s.deepCopy();
            }
            case "/api/v1/scene/edit": {
                JsonObject s = scene(num(b, "id"));
                need(num(s, "gid"), me, EDIT);
                if (b.has("name")) s.add("name", b.get("name"));
                if (b.has("intro")) s.add("intro", b.get("intro"));
                return s.deepCopy();
            }
            case "/api/v1/scene/delete": {
                JsonObject s = scene(num(b, "id"));
                need(num(s, "gid"), me, EDIT);
                deleteScene(num(s, "id"));
                return null;
            }
            case "/api/v1/scene/list": {
                int gid = num(group(num(b, "gid")), "gid");
                need(gid, me, VIEW);
                return list(scenes, s -> num(s, "gid") == gid);
            }
            case "/api/v1/scene/action/add": {
                JsonObject s = scene(num(b, "sid"));
                need(num(s, "gid"), me, EDIT);
                JsonObject h = hw(num(b, "hwId"));
                JsonObject a = b.deepCopy();
                a.addProperty("id", next("sceneAction"));
                if (empty(str(a, "name"))) a.addProperty("name", str(h, "name"));
                a.addProperty("subType", num(h, "subType"));
                sceneActions.put(num(a, "id"), a);
                return a.deepCopy();
            }
            case "/api/v1/scene/action/delete": {
                JsonObject a = sceneActions.get(num(b, "id"));
                if (a == null) throw new Refusal(1004, "动作不存在");
                need(num(scene(num(a, "sid")), "gid"), me, EDIT);
                sceneActions.remove(num(a, "id"));
                return null;
            }
            case "/api/v1/scene/action/list": {
                JsonObject s = scene(num(b, "sid"));
                need(num(s, "gid"), me, VIEW);
                return list(sceneActions, a -> num(a, "sid") == num(s, "id"));
            }

            // ---- timed tasks
            case "/api/v1/task/add": {
                int gid = num(group(num(b, "gid")), "gid");
                need(gid, me, EDIT);
                JsonObject t = b.deepCopy();
                t.addProperty("id", next("task"));
                tasks.put(num(t, "id"), t);
                return t.deepCopy();
            }
            case "/v1/task/get": {
                JsonObject t = tasks.get(num(b, "id"));
                if (t == null) return null;
                need(num(t, "gid"), me, VIEW);
                return t.deepCopy();
            }
            case "/api/v1/task/update": {
                JsonObject t = task(num(b, "id"));
                need(num(t, "gid"), me, EDIT);
                JsonObject n = b.deepCopy();
                n.addProperty("id", num(t, "id"));
                n.addProperty("gid", num(t, "gid"));
                tasks.put(num(t, "id"), n);
                return n.deepCopy();
            }
            case "/api/v1/task/delete": {
                JsonObject t = task(num(b, "id"));
                need(num(t, "gid"), me, EDIT);
                tasks.remove(num(t, "id"));
                triggerActions.values().removeIf(a -> num(a, "taskId") == num(t, "id"));
                return null;
            }
            case "/api/v1/task/list": {
                int gid = num(group(num(b, "gid")), "gid");
                need(gid, me, VIEW);
                return list(tasks, t -> num(t, "gid") == gid);
            }

            // ---- triggers and the actions of triggers and tasks
            case "/api/v1/trigger/list_by_devids": {
                Set<Integer> ids = new LinkedHashSet<>();
                for (JsonElement e : body.getAsJsonArray()) ids.add(e.getAsInt());
                JsonArray a = new JsonArray();
                for (JsonObject t : triggers.values()) {
                    JsonObject d = devices.get(num(t, "devId"));
                    if (ids.contains(num(t, "devId")) && d != null && authOf(num(d, "gid"), me) != 0) a.add(triggerView(t));
                }
                return a;
            }
            case "/api/v1/trigger/add": {
                JsonObject h = hw(num(b, "hwId"));
                need(gidOfHw(h), me, EDIT);
                JsonObject t = b.deepCopy();
                t.addProperty("id", next("trigger"));
                t.addProperty("devId", num(h, "devId"));
                triggers.put(num(t, "id"), t);
                return triggerView(t);
            }
            case "/v1/trigger/get": {
                JsonObject t = triggers.get(num(b, "id"));
                if (t == null) return null;
                need(gidOfHw(hw(num(t, "hwId"))), me, VIEW);
                return triggerView(t);
            }
            case "/api/v1/trigger/update": {
                JsonObject t = trigger(num(b, "id"));
                need(gidOfHw(hw(num(t, "hwId"))), me, EDIT);
                JsonObject h = hw(num(b, "hwId"));
                need(gidOfHw(h), me, EDIT);
                JsonObject n = b.deepCopy();
                n.addProperty("id", num(t, "id"));
                n.addProperty("devId", num(h, "devId"));
                triggers.put(num(t, "id"), n);
                return triggerView(n);
            }
            case "/api/v1/trigger/delete": {
                JsonObject t = trigger(num(b, "id"));
                need(gidOfHw(hw(num(t, "hwId"))), me, EDIT);
                deleteTrigger(num(t, "id"));
                return null;
            }
            case "/api/v1/trigger/action/add": {
                need(actionOwnerGid(b), me, EDIT);
                hw(num(b, "hwId"));
                JsonObject a = b.deepCopy();
                a.addProperty("id", next("triggerAction"));
                triggerActions.put(num(a, "id"), a);
                return actionView(a);
            }
            case "/api/v1/trigger/action/update": {
                JsonObject a = triggerActions.get(num(b, "id"));
                if (a == null) throw new Refusal(1004, "动作不存在");
                need(actionOwnerGid(a), me, EDIT);
                hw(num(b, "hwId"));
                JsonObject n = b.deepCopy();
                n.addProperty("id", num(a, "id"));
                n.addProperty("triggerId", num(a, "triggerId"));
                n.addProperty("taskId", num(a, "taskId"));
                triggerActions.put(num(a, "id"), n);
                return actionView(n);
            }
            case "/api/v1/trigger/action/delete": {
                JsonObject a = triggerActions.get(num(b, "id"));
                if (a == null) throw new Refusal(1004, "动作不存在");
                need(actionOwnerGid(a), me, EDIT);
                triggerActions.remove(num(a, "id"));
                return null;
            }
            case "/api/v1/trigger/action/get":
            case "/api/v1/trigger/action_enable": {
                need(actionOwnerGid(b), me, path.endsWith("get") ? VIEW : EDIT);
                boolean byTrigger = b.has("triggerId");
                int owner = byTrigger ? num(b, "triggerId") : num(b, "taskId");
                JsonArray a = new JsonArray();
                for (JsonObject x : triggerActions.values()) {
                    if (num(x, byTrigger ? "triggerId" : "taskId") != owner) continue;
                    if (path.endsWith("enable")) x.addProperty("enabled", num(b, "enabled"));
                    a.add(actionView(x));
                }
                return a;
            }
            case "/api/v1/trigger/history": {
                long from = lng(b, "timestart") * 1000, to = lng(b, "timeend") * 1000;
                JsonArray a = new JsonArray();
                for (AlertRow r : alertHistory) {
                    if (r.ms() >= from && r.ms() <= to && authOf(r.gid(), me) != 0) {
                        JsonObject e = r.entry().deepCopy();
                        e.addProperty("uid", me);
                        a.add(e);
                    }
                }
                return a;
            }

            // ---- cameras
            case "/api/v1/camera/platform/add_account": {
                int gid = num(group(num(b, "gid")), "gid");
                need(gid, me, EDIT);
                JsonObject c = b.deepCopy();
                c.addProperty("id", next("cameraAccount"));
                cameraAccounts.put(num(c, "id"), c);
                return c.deepCopy();
            }
            case "/api/v1/camera/platform/del_account": {
                JsonObject c = cameraAccount(num(b, "id"));
                need(num(c, "gid"), me, EDIT);
                cameraAccounts.remove(num(c, "id"));
                return null;
            }
            case "/api/v1/camera/platform/list_account": {
                int gid = num(group(num(b, "gid")), "gid");
                need(gid, me, VIEW);
                return list(cameraAccounts, c -> num(c, "gid") == gid);
            }
            case "/api/v1/camera/platform/get_token": {
                JsonObject c = cameraAccount(num(b, "accountId"));
                need(num(c, "gid"), me, VIEW);
                JsonObject t = new JsonObject();
                for (String k : new String[]{"appid", "secret", "token", "expire"}) {
                    if (c.has(k)) t.add(k, c.get(k));
                }
                return t;
            }
            case "/api/v1/camera/platform/update_token": {
                for (JsonObject c : cameraAccounts.values()) {
                    if (str(c, "appid").equals(str(b, "appid")) && authOf(num(c, "gid"), me) != 0) {
                        c.add("token", b.get("token"));
                        c.add("expire", b.get("expire"));
                    }
                }
                return null;
            }

            // ---- SIM, notices, app version
            case "/api/v1/sim/get_info": {
                JsonObject s = sims.get(str(b, "iccid"));
                if (s != null) return s.deepCopy();
                JsonObject unknown = new JsonObject();
                unknown.addProperty("iccid", str(b, "iccid"));
                return unknown;
            }
            case "/api/v1/notify/list":
                return list(notices, n -> num(n, "uid") == me);
            case "/api/v1/notify/ack": {
                JsonObject n = notices.get(num(b, "id"));
                if (n == null || num(n, "uid") != me) throw new Refusal(1004, "消息不存在");
                n.addProperty("ack", 1);
                n.addProperty("ackTime", LocalDateTime.now().format(PLAIN_TIME));
                return null;
            }
            case "/api/v2/app_version/android":
                return appVersion == null ? null : appVersion.deepCopy();

            // ---- history
            case "/v1/history/get": {
                JsonObject d = deviceByMac(str(b, "mac"));
                if (d == null) throw new Refusal(1004, "设备不存在");
                need(num(d, "gid"), me, VIEW);
                long from = lng(b, "timestart") * 1000, to = lng(b, "timeend") * 1000;
                JsonArray a = new JsonArray();
                for (DataRow r : dataHistory) {
                    if (r.mac().equals(str(d, "mac")) && r.addr().equals(str(b, "addr")) && r.ms() >= from && r.ms() < to) {
                        a.add(r.row());
                    }
                }
                return a;
            }
            case "/v1/history/control": {
                JsonObject h = hw(num(b, "hwId"));
                need(gidOfHw(h), me, VIEW);
                long from = lng(b, "timestart") * 1000, to = lng(b, "timeend") * 1000;
                JsonArray a = new JsonArray();
                for (ControlRow r : controlHistory) {
                    if (r.hwId() == num(h, "id") && r.ms() >= from && r.ms() < to) a.add(r.row());
                }
                return a;
            }
            default:
                throw new Refusal(404, "未知接口 " + path, 404);
        }
    }

    // ------------------------------------------------------------------ a tester's input

    private JsonElement stub(String path, JsonObject b) {
        switch (path) {
            case "/stub/reading": {
                JsonObject d = knownDevice(str(b, "mac"));
                String mac = str(d, "mac"), addr = str(b, "addr");
                require(!empty(addr) && b.has("value"), "需要 addr 与 value");
                JsonObject kv = new JsonObject();
                kv.add(addr, b.get("value"));
                setValues(mac, kv, System.currentTimeMillis());
                checkTriggers(d, addr, b.get("value").getAsDouble());
                return values.get(mac).deepCopy();
            }
            case "/stub/state": {
                JsonObject d = knownDevice(str(b, "mac"));
                online.put(str(d, "mac"), b.has("connected") && b.get("connected").getAsBoolean());
                publishState(str(d, "mac"));
                return null;
            }
            case "/stub/notice": {
                JsonObject u = b.has("uid") ? users.get(num(b, "uid")) : userByTel(str(b, "tel"));
                if (u == null) throw new Refusal(1004, "用户不存在");
                JsonObject n = new JsonObject();
                n.addProperty("id", next("notice"));
                n.addProperty("uid", num(u, "uid"));
                n.addProperty("type", num(b, "type"));
                n.addProperty("msg", str(b, "msg"));
                n.addProperty("content", str(b, "content"));
                n.addProperty("ctime", LocalDateTime.now().format(PLAIN_TIME));
                n.addProperty("ack", 0);
                notices.put(num(n, "id"), n);
                return n.deepCopy();
            }
            case "/stub/sim": {
                require(!empty(str(b, "iccid")), "需要 iccid");
                // with a mac, that device reports this card, as a real one does
                if (b.has("mac")) knownDevice(b.remove("mac").getAsString()).add("iccid", b.get("iccid"));
                sims.put(str(b, "iccid"), b.deepCopy());
                return b;
            }
            case "/stub/version": {
                require(b.has("VersionCode"), "需要 VersionCode");
                appVersion = b.deepCopy();
                return b;
            }
            case "/stub/lan": {
                String mac = str(b, "mac").replace(":", "").replace("-", "").toUpperCase();
                require(mac.matches("[0-9A-F]{12}"), "mac 须为12位十六进制");
                lanMacs.add(mac);
                return new JsonPrimitive(mac);
            }
            case "/stub/task": {
                // stands for the task's cron clock: runs an enabled task's actions now
                JsonObject t = task(num(b, "id"));
                if (num(t, "enabled") != 1) return new JsonPrimitive("任务未启用，未运行");
                runActions("taskId", num(t, "id"), 2);
                return null;
            }
            case "/stub/sms": {
                String code = smsCodes.get(str(b, "mobile"));
                return code == null ? null : new JsonPrimitive(code);
            }
            default:
                throw new Refusal(404, "未知输入 " + path, 404);
        }
    }

    // ------------------------------------------------------------------ camera open platform

    private JsonObject cameraPlatform(String path, Map<String, String> f) {
        String appKey = ysTokens.get(f.getOrDefault("accessToken", ""));
        String serial = f.getOrDefault("deviceSerial", "");
        switch (path) {
            case "/api/lapp/token/get": {
                if (f.getOrDefault("appKey", "").isEmpty() || f.getOrDefault("appSecret", "").isEmpty()) {
                    return ys("10001", "参数错误", null);
                }
                String token = "at." + UUID.randomUUID().toString().replace("-", "");
                ysTokens.put(token, f.get("appKey"));
                JsonObject data = new JsonObject();
                data.addProperty("appid", f.get("appKey"));
                data.addProperty("accessToken", token);
                data.addProperty("expireTime", System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
                return ys("200", "操作成功!", data);
            }
            case "/api/lapp/device/add":
            case "/api/lapp/device/delete": {
                if (appKey == null) return ys("10002", "accessToken异常或过期", null);
                if (serial.isEmpty()) return ys("10001", "参数错误", null);
                Set<String> owned = ysDevices.computeIfAbsent(appKey, k -> new LinkedHashSet<>());
                if (path.endsWith("add")) {
                    return owned.add(serial) ? ys("200", "操作成功!", null) : ys("20017", "设备已被自己添加", null);
                }
                return owned.remove(serial) ? ys("200", "操作成功!", null) : ys("20002", "设备不存在", null);
            }
            default:
                throw new Refusal(404, "未知接口 " + path, 404);
        }
    }

    private static JsonObject ys(String code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) o.add("data", data);
        return o;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    // ------------------------------------------------------------------ devices, values, history

    /**
     * Applies a command's values to a device, as the device would, and records it. Returns false
     * (and changes nothing) when the device is offline; the control record then has no response.
     */
    private boolean command(JsonObject d, JsonObject kv, int uid, int type, int srcId, String description) {
        String mac = str(d, "mac");
        boolean on = online.getOrDefault(mac, true);
        long now = System.currentTimeMillis();
        if (on) setValues(mac, kv, now);
        JsonObject u = users.get(uid);
        for (JsonObject h : hardware.values()) {
            if (num(h, "devId") != num(d, "id")) continue;
            String key = kv.has(str(h, "addr")) ? str(h, "addr") : kv.has(str(h, "addr2")) ? str(h, "addr2") : null;
            if (key == null) continue;
            JsonArray row = new JsonArray();
            row.add(LocalDateTime.now().format(TAOS_TIME));                   // 0 ctime
            row.add(on ? LocalDateTime.now().format(TAOS_TIME) : null);       // 1 rtime
            row.add(uid);                                                     // 2 uid
            row.add(kv.get(key).isJsonPrimitive() ? kv.get(key) : null);      // 3 action
            row.add(gson.toJson(kv));                                         // 4 cmd
            row.add(on ? "OK" : null);                                        // 5 response
            row.add((String) null);                                           // 6 relatives
            row.add(empty(description) ? str(h, "name") + " " + actionText(h, kv) : description); // 7
            row.add(u == null ? null : (empty(str(u, "name")) ? "" : str(u, "name") + " ") + str(u, "tel")); // 8 user
            row.add(mac);                                                     // 9 mac
            row.add(str(h, "addr"));                                          // 10 addr
            row.add(num(d, "id"));                                            // 11 devId
            row.add(num(h, "id"));                                            // 12 hwId
            row.add(type);                                                    // 13 type
            row.add(srcId);                                                   // 14 srcId
            controlHistory.add(new ControlRow(num(h, "id"), now, row));
        }
        return on;
    }

    /** Stores values, publishes the device's values and records them for the value history. */
    private void setValues(String mac, JsonObject kv, long now) {
        JsonObject current = values.computeIfAbsent(mac, k -> new JsonObject());
        for (Map.Entry<String, JsonElement> e : kv.entrySet()) {
            current.add(e.getKey(), e.getValue());
            JsonArray row = new JsonArray();
            row.add(LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault()).format(TAOS_TIME));
            row.add(e.getValue());
            dataHistory.add(new DataRow(mac, e.getKey(), now, row));
        }
        publish("/v1/corx/data/" + mac, gson.toJson(current), true);
    }

    /** The values a scene action sets: 0 off, 1 on, 2 stop (combined relays use addr and addr2). */
    private static JsonObject actionValues(JsonObject h, int action) {
        JsonObject kv = new JsonObject();
        if (num(h, "subType") == 4 && !empty(str(h, "addr2"))) {
            kv.addProperty(str(h, "addr"), action == 1 ? 1 : 0);
            kv.addProperty(str(h, "addr2"), action == 0 ? 1 : 0);
        } else {
            kv.addProperty(str(h, "addr"), action);
        }
        return kv;
    }

    private static String actionText(JsonObject h, JsonObject kv) {
        JsonElement v = kv.get(str(h, "addr"));
        if (num(h, "type") != 1 || v == null || !v.isJsonPrimitive()) {
            return "设置为 " + (v != null ? v : kv.get(str(h, "addr2")));
        }
        if (num(h, "subType") == 4) {
            JsonElement v2 = kv.get(str(h, "addr2"));
            if (v.getAsInt() == 1) return or(str(h, "state1"), "开");
            return v2 != null && v2.getAsInt() == 1 ? or(str(h, "state0"), "关") : "停";
        }
        if (num(h, "subType") == 2) return or(str(h, "state0"), "触发");
        return v.getAsInt() == 1 ? or(str(h, "state1"), "开") : or(str(h, "state0"), "关");
    }

    /** Records (and, when its alert is on, pushes) each trigger whose condition this reading meets. */
    private void checkTriggers(JsonObject d, String addr, double value) {
        int minute = LocalTime.now().getHour() * 60 + LocalTime.now().getMinute();
        for (JsonObject t : triggers.values()) {
            JsonObject h = hardware.get(num(t, "hwId"));
            if (h == null || num(h, "devId") != num(d, "id") || !addr.equals(str(h, "addr"))) continue;
            double limit = t.has("value") && !t.get("value").isJsonNull() ? t.get("value").getAsDouble() : 0;
            String cond = str(t, "condition");
            boolean met = ">".equals(cond) ? value > limit : "<".equals(cond) ? value < limit : Math.abs(value - limit) < 1e-5;
            if (!met || !inTimeWindow(str(t, "limitTime"), minute)) continue;
            long now = System.currentTimeMillis();
            JsonObject e = new JsonObject();
            e.addProperty("id", next("triggerHistory"));
            e.addProperty("devId", num(d, "id"));
            e.addProperty("hwId", num(h, "id"));
            e.addProperty("triggerId", num(t, "id"));
            e.addProperty("devName", or(str(d, "name"), str(d, "mac")));
            e.addProperty("hwName", str(h, "name"));
            e.addProperty("mac", str(d, "mac"));
            e.addProperty("addr", addr);
            e.addProperty("ts", LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault()).format(ALERT_TIME));
            e.addProperty("alert", str(t, "alert"));
            e.addProperty("alertEnabled", num(t, "alertEnabled"));
            e.addProperty("triggerValue", limit);
            e.addProperty("hwValue", value);
            e.addProperty("uid", num(groups.get(num(d, "gid")), "uid"));
            e.addProperty("message", or(str(t, "alert"), String.format("%s值为%s，触发条件 %s %s",
                    str(h, "name"), fmt(value), cond, fmt(limit))));
            alertHistory.add(new AlertRow(num(d, "gid"), now, e));
            if (num(t, "alertEnabled") == 1) publish("/v2/corx/alert/" + str(d, "mac"), gson.toJson(e), false);
            if (num(t, "actionEnabled") == 1) runActions("triggerId", num(t, "id"), 3);
        }
    }

    /** Runs the enabled actions of a trigger (type 3) or task (type 2), as the group's owner. */
    private void runActions(String ownerKey, int ownerId, int type) {
        for (JsonObject a : new ArrayList<>(triggerActions.values())) {
            JsonObject h = hardware.get(num(a, "hwId"));
            if (num(a, ownerKey) != ownerId || num(a, "enabled") != 1 || h == null) continue;
            JsonObject d = devices.get(num(h, "devId"));
            command(d, actionValues(h, num(a, "action")), num(groups.get(num(d, "gid")), "uid"), type, ownerId, null);
        }
    }

    /** Windows "start-end" in minutes of the day, several joined by ","; none means always. */
    private static boolean inTimeWindow(String limitTime, int minute) {
        if (empty(limitTime)) return true;
        boolean any = false;
        for (String item : limitTime.split(",")) {
            String[] p = item.trim().split("-");
            if (p.length != 2) continue;
            try {
                int s = Integer.parseInt(p[0].trim()), e = Integer.parseInt(p[1].trim());
                any = true;
                if (s <= e ? (minute >= s && minute <= e) : (minute >= s || minute <= e)) return true;
            } catch (NumberFormatException ignored) {
                // an entry that can't be read doesn't count
            }
        }
        return !any;
    }

    private void publishState(String mac) {
        JsonObject s = new JsonObject();
        s.addProperty("connected", online.getOrDefault(mac, true));
        publish("/device/state/" + mac, gson.toJson(s), true);
    }

    /** Publishes through the embedded broker; retained messages go at QoS 1 (Moquette keeps no QoS 0 retained). */
    private void publish(String topic, String payload, boolean retain) {
        broker.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(retain)
                .qos(retain ? MqttQoS.AT_LEAST_ONCE : MqttQoS.AT_MOST_ONCE)
                .messageId(1)
                .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8))
                .build(), "stub-cloud");
        System.out.println("[MQTT] " + topic + " " + (payload.isEmpty() ? "(cleared)" : payload));
    }

    // ------------------------------------------------------------------ LAN devices (UDP)

    private void serveLan(DatagramSocket socket) {
        byte[] buf = new byte[256];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] in = Arrays.copyOf(p.getData(), p.getLength());
                List<byte[]> replies = new ArrayList<>();
                synchronized (this) {
                    if (in.length == 1 && in[0] == 0) {
                        // scan: each device answers 00 01, then its MAC's bytes 1..5, then byte 0
                        for (String mac : lanMacs) {
                            byte[] m = new byte[6];
                            for (int i = 0; i < 6; i++) m[i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
                            replies.add(new byte[]{0, 1, m[1], m[2], m[3], m[4], m[5], m[0]});
                        }
                    } else if (in.length >= 14 && in[0] == 0x55 && in[1] == (byte) 0xAA) {
                        // configuration frame: the MAC text sits in bytes 2..13; that device acknowledges
                        String mac = new String(in, 2, 12, StandardCharsets.US_ASCII).trim().toUpperCase();
                        if (lanMacs.contains(mac) || deviceByMac(mac) != null) {
                            replies.add(new byte[]{0x55, (byte) 0xAA, (byte) 0xAA, 0x55});
                        }
                    }
                }
                System.out.printf("[UDP] %d byte(s) from %s, %d answer(s)%n", in.length, p.getSocketAddress(), replies.size());
                for (byte[] r : replies) socket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) System.out.println("[UDP] " + e);
            }
        }
    }

    // ------------------------------------------------------------------ views and cascades

    private JsonObject groupView(JsonObject g, int me) {
        int gid = num(g, "gid"), auth = authOf(gid, me);
        JsonObject v = g.deepCopy();
        v.addProperty("auth", auth);
        JsonArray dl = new JsonArray();
        for (JsonObject d : devices.values()) {
            if (num(d, "gid") == gid) dl.add(deviceView(d, auth));
        }
        JsonArray hl = new JsonArray();
        hardware.values().stream().filter(h -> gidOfHw(h) == gid)
                .sorted(Comparator.comparingInt((JsonObject h) -> num(h, "order")).thenComparingInt(h -> num(h, "id")))
                .forEach(h -> hl.add(h.deepCopy()));
        v.add("deviceList", dl);
        v.add("hwList", hl);
        return v;
    }

    private static JsonObject deviceView(JsonObject d, int auth) {
        JsonObject v = d.deepCopy();
        v.addProperty("auth", auth);
        return v;
    }

    private JsonObject groupUser(int gid, int uid) {
        JsonObject u = users.get(uid);
        JsonObject v = new JsonObject();
        v.addProperty("name", u == null ? "" : str(u, "name"));
        v.addProperty("phone", u == null ? "" : str(u, "tel"));
        v.addProperty("gid", gid);
        v.addProperty("uid", uid);
        v.addProperty("auth", members.get(gid).getOrDefault(uid, 0));
        return v;
    }

    private JsonObject triggerView(JsonObject t) {
        JsonObject v = t.deepCopy();
        JsonObject h = hardware.get(num(t, "hwId"));
        JsonObject d = devices.get(num(t, "devId"));
        if (h != null) {
            v.addProperty("hwAddr", str(h, "addr"));
            v.addProperty("hwName", str(h, "name"));
        }
        if (d != null) {
            v.addProperty("mac", str(d, "mac"));
            v.addProperty("devName", str(d, "name"));
        }
        return v;
    }

    private JsonObject actionView(JsonObject a) {
        JsonObject v = a.deepCopy();
        JsonObject h = hardware.get(num(a, "hwId"));
        if (h != null) {
            v.addProperty("subType", num(h, "subType"));
            v.addProperty("hwName", str(h, "name"));
        }
        return v;
    }

    private static JsonObject publicUser(JsonObject u) {
        if (u == null) return null;
        JsonObject v = new JsonObject();
        v.addProperty("uid", num(u, "uid"));
        v.addProperty("tel", str(u, "tel"));
        v.addProperty("name", str(u, "name"));
        return v;
    }

    private void deleteUser(int uid) {
        for (Integer gid : new ArrayList<>(members.keySet())) {
            Integer auth = members.get(gid).get(uid);
            if (auth != null && auth == OWNER) deleteGroup(gid);
            else if (auth != null) members.get(gid).remove(uid);
        }
        notices.values().removeIf(n -> num(n, "uid") == uid);
        tokens.values().removeIf(v -> v == uid);
        users.remove(uid);
    }

    private void deleteGroup(int gid) {
        for (JsonObject d : new ArrayList<>(devices.values())) {
            if (num(d, "gid") == gid) deleteDevice(num(d, "id"));
        }
        for (JsonObject s : new ArrayList<>(scenes.values())) {
            if (num(s, "gid") == gid) deleteScene(num(s, "id"));
        }
        for (JsonObject t : new ArrayList<>(tasks.values())) {
            if (num(t, "gid") == gid) {
                tasks.remove(num(t, "id"));
                triggerActions.values().removeIf(a -> num(a, "taskId") == num(t, "id"));
            }
        }
        cameraAccounts.values().removeIf(c -> num(c, "gid") == gid);
        members.remove(gid);
        groups.remove(gid);
    }

    private void deleteDevice(int id) {
        for (JsonObject h : new ArrayList<>(hardware.values())) {
            if (num(h, "devId") == id) deleteHardware(num(h, "id"));
        }
        String mac = str(devices.remove(id), "mac");
        values.remove(mac);
        online.remove(mac);
        publish("/v1/corx/data/" + mac, "", true);
        publish("/device/state/" + mac, "", true);
    }

    private void deleteHardware(int id) {
        hardware.remove(id);
        sceneActions.values().removeIf(a -> num(a, "hwId") == id);
        triggerActions.values().removeIf(a -> num(a, "hwId") == id);
        for (JsonObject t : new ArrayList<>(triggers.values())) {
            if (num(t, "hwId") == id) deleteTrigger(num(t, "id"));
        }
    }

    private void deleteTrigger(int id) {
        triggers.remove(id);
        triggerActions.values().removeIf(a -> num(a, "triggerId") == id);
    }

    private void deleteScene(int id) {
        scenes.remove(id);
        sceneActions.values().removeIf(a -> num(a, "sid") == id);
    }

    // ------------------------------------------------------------------ look-ups and rights

    private int next(String kind) {
        return seq.merge(kind, 1, Integer::sum);
    }

    private int authOf(int gid, int uid) {
        Map<Integer, Integer> m = members.get(gid);
        return m == null ? 0 : m.getOrDefault(uid, 0);
    }

    /** Refuses unless the caller holds the bits (OWNER: is the group's owner). */
    private void need(int gid, int uid, int bits) {
        int auth = authOf(gid, uid);
        if (auth == 0) throw new Refusal(1005, "无权访问该分组");
        if ((bits == OWNER && auth != OWNER) || (auth & bits) != bits) throw new Refusal(1005, "无操作权限");
    }

    private String checkSmsCode(JsonObject b) {
        String tel = str(b, "tel");
        String code = smsCodes.get(tel);
        if (code == null || !code.equals(str(b, "smsCode"))) throw new Refusal(1002, "验证码错误");
        return tel;
    }

    private JsonObject userByTel(String tel) {
        return users.values().stream().filter(u -> str(u, "tel").equals(tel)).findFirst().orElse(null);
    }

    private JsonObject deviceByMac(String mac) {
        return devices.values().stream().filter(d -> str(d, "mac").equalsIgnoreCase(mac)).findFirst().orElse(null);
    }

    private JsonObject knownDevice(String mac) {
        JsonObject d = deviceByMac(mac);
        if (d == null) throw new Refusal(1004, "未知设备 " + mac);
        return d;
    }

    private int gidOfHw(JsonObject h) {
        JsonObject d = devices.get(num(h, "devId"));
        return d == null ? 0 : num(d, "gid");
    }

    /** The group of a trigger or task action (by its triggerId, else its taskId). */
    private int actionOwnerGid(JsonObject a) {
        if (num(a, "triggerId") > 0) return gidOfHw(hw(num(trigger(num(a, "triggerId")), "hwId")));
        return num(task(num(a, "taskId")), "gid");
    }

    private JsonObject group(int id) { return found(groups.get(id), "分组不存在"); }

    private JsonObject device(int id) { return found(devices.get(id), "设备不存在"); }

    private JsonObject hw(int id) { return found(hardware.get(id), "硬件不存在"); }

    private JsonObject scene(int id) { return found(scenes.get(id), "场景不存在"); }

    private JsonObject task(int id) { return found(tasks.get(id), "定时任务不存在"); }

    private JsonObject trigger(int id) { return found(triggers.get(id), "触发器不存在"); }

    private JsonObject cameraAccount(int id) { return found(cameraAccounts.get(id), "帐号不存在"); }

    private static JsonObject found(JsonObject o, String message) {
        if (o == null) throw new Refusal(1004, message);
        return o;
    }

    private static JsonArray list(Map<Integer, JsonObject> m, java.util.function.Predicate<JsonObject> p) {
        JsonArray a = new JsonArray();
        m.values().stream().filter(p).forEach(o -> a.add(o.deepCopy()));
        return a;
    }

    // ------------------------------------------------------------------ JSON helpers

    private static JsonElement parse(String body) {
        return body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
    }

    private static JsonObject obj(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }

    private static int num(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? 0 : o.get(k).getAsInt();
    }

    private static long lng(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? 0 : o.get(k).getAsLong();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String or(String s, String fallback) {
        return empty(s) ? fallback : s;
    }

    private static String fmt(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new Refusal(1000, message);
    }
}
