// Stands in for the community backend (RetrofitHelper: /api/..., success code 0, code 401 without a valid
// `token` header), its file store and picture host. start() also opens the forum backend, the signalling
// server and the door station, all on free ports of 127.0.0.1, and points the app's settings at them.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    private static StubServer instance;

    /** http://127.0.0.1:PORT/ of the community API; pictures under pic/, uploads under files/. */
    public String base;
    /** An API path whose next request is answered with HTTP status 500 and no JSON. */
    public volatile String failNext;
    /** Requests to this path get no answer: the server closes the connection, as on a network failure. */
    public volatile String drop;
    final JsonObject seed;
    final JsonArray estates, alleys, buildings, rooms, devices, users, households, cards, topics;
    final JsonArray applies = new JsonArray(), logs = new JsonArray();
    final Map<String, String> codes = new HashMap<>();       // mobile/type -> SMS code
    final Map<String, byte[]> files = new HashMap<>();       // uploads by name
    final Map<String, Integer> pics = new HashMap<>();       // picture name -> count (door logs, calls, seed)
    final Map<String, JsonObject> calls = new HashMap<>();   // door-station calls by guid
    final byte[] snapshot;
    final Random random = new Random();
    int nextId = 1000;
    Signalling signalling;
    DoorStation station;

    /** Starts everything once (later calls return the same instance) and sets brivaria.api.url,
     *  brivaria.forum.url and telteria.signal.url. */
    public static synchronized StubServer start() throws Exception {
        if (instance == null) instance = new StubServer();
        return instance;
    }

    public DoorStation station() {
        return station;
    }

    /** The device/start/end/quality reports the signalling server received, oldest first. */
    public List<JsonObject> reports() {
        return signalling.reports;
    }

    private StubServer() throws Exception {
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpServer forum = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + api.getAddress().getPort() + "/";
        File seedFile = new File(System.getProperty("stub.seed", "stubs/seed.json"));
        String text = new String(Files.readAllBytes(seedFile.toPath()), UTF_8).replace("${base}", base);
        snapshot = Files.readAllBytes(new File(seedFile.getParentFile(), "snapshot.png").toPath());
        seed = new JsonParser().parse(text).getAsJsonObject();
        estates = seed.getAsJsonArray("estates");
        alleys = seed.getAsJsonArray("alleys");
        buildings = seed.getAsJsonArray("buildings");
        rooms = seed.getAsJsonArray("rooms");
        devices = seed.getAsJsonArray("devices");
        users = seed.getAsJsonArray("users");
        households = seed.getAsJsonArray("households");
        cards = seed.getAsJsonArray("cards");
        topics = seed.getAsJsonArray("topics");
        for (JsonElement p : seed.getAsJsonArray("pictures")) pics.put(p.getAsString(), 1);
        signalling = new Signalling();
        station = new DoorStation(this, signalling);
        signalling.station = station;
        signalling.start();
        signalling.started.await();
        api.createContext("/", this::handle);
        forum.createContext("/", new Forum(this));
        api.setExecutor(Executors.newCachedThreadPool());
        forum.setExecutor(Executors.newCachedThreadPool());
        api.start();
        forum.start();
        System.setProperty("brivaria.api.url", base);
        System.setProperty("brivaria.forum.url", "http://127.0.0.1:" + forum.getAddress().getPort() + "/");
        System.setProperty("telteria.signal.url", "ws://127.0.0.1:" + signalling.getPort() + "/ws");
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals(drop)) {
            ex.close();
            return;
        }
        try {
            Map<String, String> p = params(ex);
            if (path.equals(failNext)) {
                failNext = null;
                reply(ex, 500, "text/plain", "error".getBytes(UTF_8));
                return;
            }
            byte[] out;
            synchronized (this) {
                if (path.startsWith("/pic/") || path.startsWith("/files/")) {
                    String name = path.substring(path.indexOf('/', 1) + 1);
                    Matcher m = Pattern.compile("(.+)_(\\d+)\\.jpg").matcher(name);
                    byte[] file = path.startsWith("/files/") ? files.get(name)
                            : m.matches() && Integer.parseInt(m.group(2)) < pics.getOrDefault(m.group(1), 0) ? snapshot : null;
                    if (file == null) reply(ex, 404, "text/plain", "not found".getBytes(UTF_8));
                    else reply(ex, 200, path.startsWith("/pic/") ? "image/png" : URLConnection.guessContentTypeFromName(name), file);
                    return;
                }
                out = api(path, p, ex.getRequestHeaders().getFirst("token"), ex).toString().getBytes(UTF_8);
            }
            reply(ex, 200, "application/json;charset=utf-8", out);
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 200, "application/json;charset=utf-8", fail(500, e.toString()).toString().getBytes(UTF_8));
        }
    }

    JsonObject api(String path, Map<String, String> p, String token, HttpExchange ex) throws IOException {
        String mobile = p.get("mobile"), password = p.get("password");
        JsonObject user = one(users, "mobile", mobile);
        switch (path) {
            case "/api/authcode": {
                int type = n(p, "type");
                if (mobile == null || !mobile.matches("1\\d{10}")) return fail(500, "请输入正确的手机号");
                if (type == 1 && user != null) return fail(500, "该手机号已注册");
                if (type == 2 && user == null) return fail(500, "该手机号未注册");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(mobile + "/" + type, code);
                SmsGateway.send(mobile, type, code);
                return ok("验证码已发送");
            }
            case "/api/user/register": {
                if (mobile == null || !mobile.matches("1\\d{10}")) return fail(500, "请输入正确的手机号");
                if (user != null) return fail(500, "该手机号已注册");
                if (!codeOk(mobile, 1, p.get("authCode"))) return fail(500, "验证码错误");
                if (password == null || password.isEmpty()) return fail(500, "请输入密码");
                int id = nextId++;
                user = obj("userId", id, "mobile", mobile, "password", password, "nickname", mobile, "birthday", "",
                        "sex", 0, "headPic", "", "nodebbId", id, "nodebbToken", "nb" + id + "-" + UUID.randomUUID(),
                        "closeTips", 0, "createTime", now());
                users.add(user);
                JsonObject r = login(user, "注册成功");
                r.add("data", obj("token", s(r, "token"), "nodebbId", s(r, "nodebbId"), "nodebbToken", s(r, "nodebbToken"), "userName", mobile));
                return r;
            }
            case "/api/user/password":
                if (user == null) return fail(500, "该手机号未注册");
                if (!codeOk(mobile, 2, p.get("authCode"))) return fail(500, "验证码错误");
                if (password == null || password.isEmpty()) return fail(500, "请输入密码");
                user.addProperty("password", password);
                return ok("密码已修改");
            case "/api/user/login":
                if (user == null || !s(user, "password").equals(password)) return fail(500, "账号或密码错误");
                return login(user, "登录成功");
        }
        JsonObject me = token == null || token.isEmpty() ? null : one(users, "token", token);
        if (me == null) return fail(401, "登录已失效,请重新登录");
        int uid = i(me, "userId");
        if (path.startsWith("/api/user/room/household/list/")) {
            int roomId = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
            if (mine(uid, roomId) == null) return fail(403, "你不是该房屋的住户");
            JsonArray list = new JsonArray();
            for (JsonObject h : where(households, "roomId", roomId)) {
                JsonObject r = one(rooms, "roomId", roomId);
                list.add(obj("name", s(h, "name"), "customerType", i(h, "customerType"), "identityCode", s(h, "identityCode"),
                        "buildingId", i(r, "buildingId"), "roomNumber", s(r, "roomNumber")));
            }
            return ok("成功", "list", list);
        }
        switch (path) {
            case "/api/user/info":
                return ok("成功", "info", obj("userId", uid, "username", s(me, "mobile"), "mobile", s(me, "mobile"),
                        "createTime", s(me, "createTime"), "nickname", s(me, "nickname"), "birthday", s(me, "birthday"),
                        "sex", i(me, "sex"), "headPic", s(me, "headPic"), "nodebbId", i(me, "nodebbId"),
                        "nodebbToken", s(me, "nodebbToken"), "closeTips", i(me, "closeTips"), "isOnline", 1,
                        "loginInfo", obj("loginTime", me.get("loginTime").getAsLong(), "remark", "app")));
            case "/api/user/update":
                for (String k : new String[]{"nickname", "birthday", "headPic"}) me.addProperty(k, p.get(k));
                me.addProperty("sex", n(p, "sex"));
                return ok("保存成功");
            case "/api/user/msg/tips":
                me.addProperty("closeTips", n(p, "tipsType"));
                return ok("设置成功");
            case "/api/user/bind/estate/list": {
                JsonArray list = new JsonArray();
                List<Integer> seen = new ArrayList<>();
                for (JsonObject h : where(households, "userId", uid)) {
                    JsonObject e = estateOf(one(rooms, "roomId", i(h, "roomId")));
                    if (seen.contains(i(e, "estateId"))) continue;
                    seen.add(i(e, "estateId"));
                    list.add(obj("estateName", s(e, "estateName"), "estateId", i(e, "estateId"), "nodebbCategoryId", i(e, "nodebbCategoryId")));
                }
                return ok("成功", "list", list);
            }
            case "/api/user/existcity": {
                JsonObject r = ok("成功");
                r.add("citis", seed.get("cities"));
                return r;
            }
            case "/api/user/estate/list": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject e : where(estates, "cityCode", n(p, "cityCode")))
                    list.add(obj("estateId", i(e, "estateId"), "estateName", s(e, "estateName")));
                return page(list, p);
            }
            case "/api/user/alley/list": {
                List<JsonObject> list = new ArrayList<>();
                JsonObject e = one(estates, "estateId", n(p, "estateId"));
                for (JsonObject a : where(alleys, "estateId", n(p, "estateId")))
                    list.add(obj("alleyId", i(a, "alleyId"), "deptId", i(a, "deptId"), "alleyName", s(a, "alleyName"),
                            "alleyCode", s(a, "alleyCode"), "estateId", i(a, "estateId"), "estateName", s(e, "estateName"),
                            "createDate", s(a, "createDate")));
                return page(list, p);
            }
            case "/api/user/buildingdata/list": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement b : buildings)
                    if (p.get("alleyId") == null || i((JsonObject) b, "alleyId") == n(p, "alleyId")) list.add(place((JsonObject) b));
                return page(list, p);
            }
            case "/api/user/room/list": {
                List<JsonObject> list = new ArrayList<>();
                JsonObject b = one(buildings, "buildingId", n(p, "buildingId"));
                for (JsonObject r : where(rooms, "buildingId", n(p, "buildingId")))
                    list.add(obj("roomId", i(r, "roomId"), "roomNumber", s(r, "roomNumber"), "roomName", s(r, "roomName"),
                            "buildingName", s(b, "buildingName")));
                return page(list, p);
            }
            case "/api/user/building/list": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject h : where(households, "userId", uid)) {
                    JsonObject r = one(rooms, "roomId", i(h, "roomId")), b = one(buildings, "buildingId", i(r, "buildingId"));
                    if (p.get("alleyId") != null && i(b, "alleyId") != n(p, "alleyId")) continue;
                    JsonObject o = place(b);
                    JsonArray devs = new JsonArray();
                    for (JsonObject d : where(devices, "buildingId", i(b, "buildingId")))
                        devs.add(pick(d, "deviceName", "deviceId", "deviceStatus", "deviceType", "bluetoothName", "deviceUuid", "onlineStatus"));
                    list.add(put(o, "customerType", i(h, "customerType"), "expireDate", s(h, "expireDate"), "roomId", i(r, "roomId"),
                            "roomNumber", s(r, "roomNumber"), "houseHoldId", i(h, "houseHoldId"),
                            "position", s(o, "estateName") + s(o, "alleyName") + s(o, "buildingName") + s(r, "roomNumber"),
                            "openDoorTypeList", s(estateOf(r), "openDoorTypeList"), "deviceList", devs));
                }
                return page(list, p);
            }
            case "/api/user/doorcard/list": {
                JsonObject h = one(households, "houseHoldId", n(p, "houseHoldId"));
                if (h == null || i(h, "userId") != uid) return fail(403, "住户不存在");
                return page(where(cards, "houseHoldId", n(p, "houseHoldId")), p);
            }
            case "/api/device/doorguard/open": {
                JsonObject d = device(p);
                if (d == null) return fail(500, "门禁设备不存在");
                JsonObject h = n(p, "houseHoldId") != 0 ? one(households, "houseHoldId", n(p, "houseHoldId")) : null;
                for (JsonObject x : where(households, "userId", uid))
                    if (h == null && s(one(rooms, "roomId", i(x, "roomId")), "roomNumber").equals(p.get("roomNumber"))
                            && i(one(rooms, "roomId", i(x, "roomId")), "buildingId") == i(d, "buildingId")) h = x;
                if (h == null || i(h, "userId") != uid) return fail(403, "住户不存在");
                JsonObject r = one(rooms, "roomId", i(h, "roomId"));
                if (i(r, "buildingId") != i(d, "buildingId")) return fail(403, "无权使用该门禁");
                JsonObject o = place(one(buildings, "buildingId", i(d, "buildingId")));
                // an open naming a door-station call logs under that call's guid, so the log shows its snapshot
                String uuid = calls.containsKey(p.get("guid")) ? p.get("guid") : UUID.randomUUID().toString().replace("-", "");
                boolean call = p.get("deviceId") == null || p.get("deviceId").isEmpty();
                logs.add(obj("_id", String.valueOf(nextId++), "uuid", uuid, "mac", s(d, "mac"), "operator", s(me, "nickname"),
                        "position", s(o, "estateName") + s(o, "alleyName") + s(d, "deviceName"), "operateDate", System.currentTimeMillis(),
                        "imageNumber", 1, "openType", call ? 3 : 4, "openTypeStr", call ? "对讲开门" : "远程开门",
                        "alleyId", i(o, "alleyId"), "userId", uid, "roomId", i(r, "roomId"), "buildingId", i(o, "buildingId"),
                        "estateId", i(o, "estateId"), "doorGuardId", s(d, "deviceId"), "userType", n(p, "userType"), "status", 1));
                pics.put(uuid, 1);
                return ok("开门成功");
            }
            case "/api/device/door/log/list": {
                JsonArray list = new JsonArray();
                List<JsonObject> mineList = where(logs, "userId", uid);
                for (int k = mineList.size() - 1; k >= 0; k--) list.add(mineList.get(k));
                return ok("成功", "list", list, "picHost", base + "pic");
            }
            case "/api/device/key": {
                JsonObject d = device(p), h = one(households, "houseHoldId", n(p, "houseHoldId"));
                if (d == null || h == null || i(h, "userId") != uid || i(h, "roomId") != n(p, "roomId")
                        || i(d, "buildingId") != n(p, "buildingId") || i(one(rooms, "roomId", i(h, "roomId")), "buildingId") != i(d, "buildingId"))
                    return fail(403, "无权使用该门禁");
                long sec = System.currentTimeMillis() / 1000;
                String key = String.format("%06d", Math.floorMod((s(d, "deviceId") + ":" + i(h, "houseHoldId") + ":" + sec / 60).hashCode(), 1000000));
                return ok("成功", "time", sec, "time1", (sec / 60 + 1) * 60, "key", key);
            }
            case "/api/device/doorguard/ready": {
                JsonObject c = calls.get(p.get("guid"));
                if (c == null) return fail(404, "呼叫不存在");
                if (mine(uid, i(c, "roomId")) == null) return fail(403, "你不是该房屋的住户");
                if (p.get("sdid") == null || p.get("sdid").isEmpty()) return fail(500, "缺少sdid");
                station.call(p.get("sdid"), s(c, "guid"), s(c, "roomNumber"));
                return ok("成功", "picUrl", base + "pic/" + s(c, "guid") + "_0.jpg", "roomNumber", s(c, "roomNumber"),
                        "guid", s(c, "guid"), "mac", s(c, "mac"));
            }
            case "/api/user/household/apply": {
                JsonObject r = one(rooms, "roomId", n(p, "roomId"));
                JsonObject o = r == null ? null : place(one(buildings, "buildingId", i(r, "buildingId")));
                if (o == null || i(o, "buildingId") != n(p, "buildingId") || i(o, "alleyId") != n(p, "alleyId")
                        || i(o, "estateId") != n(p, "estateId") || !s(r, "roomNumber").equals(p.get("roomNumber")))
                    return fail(500, "房屋信息有误");
                for (String k : new String[]{"name", "sex", "nation", "identityCode", "mobile"})
                    if (p.get(k) == null || p.get(k).isEmpty()) return fail(500, "请将信息填充完整");
                JsonObject a = new JsonObject();
                for (Map.Entry<String, String> e : p.entrySet()) if (!e.getKey().isEmpty() && !e.getKey().equals("appKey")) a.addProperty(e.getKey(), e.getValue());
                applies.add(put(a, "estateId", i(o, "estateId"), "alleyId", s(o, "alleyId"), "buildingId", i(o, "buildingId"),
                        "roomId", i(r, "roomId"), "customerType", n(p, "customerType"), "roomName", s(r, "roomName"),
                        "applyStatus", 0, "createDate", now(), "userId", uid));
                return ok("提交成功,请等待审核");
            }
            case "/api/user/household/apply/list": {
                JsonArray list = new JsonArray();
                List<JsonObject> mineList = where(applies, "userId", uid);
                for (int k = mineList.size() - 1; k >= 0; k--) list.add(mineList.get(k));
                return ok("成功", "list", list);
            }
            case "/api/landlord/householder/uploadface": {
                JsonObject target = null;
                boolean resident = false;
                for (JsonObject r : where(rooms, "buildingId", n(p, "buildingId"))) {
                    if (!s(r, "roomNumber").equals(p.get("roomNumber"))) continue;
                    resident = mine(uid, i(r, "roomId")) != null;
                    for (JsonObject h : where(households, "roomId", i(r, "roomId")))
                        if (s(h, "identityCode").equals(p.get("idCard"))) target = h;
                }
                if (!resident) return fail(403, "你不是该房屋的住户");
                if (target == null) return fail(500, "住户不存在");
                if (p.get("faceUrl") == null || p.get("faceUrl").isEmpty()) return fail(500, "请上传人脸照片");
                target.addProperty("faceUrl", p.get("faceUrl"));
                return ok("上传成功");
            }
            case "/api/upload": {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                byte[][] part = type == null ? null : part(p.get(""), type, "file");
                if (part == null) return fail(500, "没有文件");
                Matcher m = Pattern.compile("(\\.[A-Za-z0-9]{1,5})$").matcher(new String(part[0], UTF_8));
                String name = nextId++ + (m.find() ? m.group(1) : "");
                files.put(name, part[1]);
                return ok("上传成功", "url", base + "files/" + name);
            }
            case "/api/user/detectidcard": {
                String image = p.get("image");
                byte[] file = image == null ? null : files.get(image.substring(image.lastIndexOf('/') + 1));
                String data = file == null ? null : IdCardReader.read(file);
                return data == null ? fail(500, "识别失败") : ok("成功", "data", data);
            }
        }
        return fail(404, "接口不存在: " + path);
    }

    JsonObject login(JsonObject user, String msg) {
        String token = UUID.randomUUID().toString().replace("-", "");
        user.addProperty("token", token);   // one session per user: a new login ends the old one
        user.addProperty("loginTime", System.currentTimeMillis());
        return ok(msg, "token", token, "expire", 7 * 24 * 3600, "nodebbId", s(user, "nodebbId"), "nodebbToken", s(user, "nodebbToken"));
    }

    boolean codeOk(String mobile, int type, String code) {
        if (code == null || !code.equals(codes.get(mobile + "/" + type))) return false;
        codes.remove(mobile + "/" + type);
        return true;
    }

    JsonObject device(Map<String, String> p) {
        String id = p.get("deviceId"), mac = p.get("mac");
        if (id != null && !id.isEmpty()) return one(devices, "deviceId", id);
        for (JsonElement d : devices)
            if (mac != null && (mac.equals(s((JsonObject) d, "mac")) || mac.equals(s((JsonObject) d, "deviceUuid")))) return (JsonObject) d;
        return null;
    }

    /** The caller's household in that room, or null. */
    JsonObject mine(int userId, int roomId) {
        for (JsonObject h : where(households, "userId", userId)) if (i(h, "roomId") == roomId) return h;
        return null;
    }

    JsonObject estateOf(JsonObject room) {
        return one(estates, "estateId", i(place(one(buildings, "buildingId", i(room, "buildingId"))), "estateId"));
    }

    /** Estate, alley and building ids and names of a building. */
    JsonObject place(JsonObject b) {
        JsonObject a = one(alleys, "alleyId", i(b, "alleyId")), e = one(estates, "estateId", i(a, "estateId"));
        return obj("estateName", s(e, "estateName"), "estateId", i(e, "estateId"), "alleyName", s(a, "alleyName"),
                "alleyId", i(a, "alleyId"), "buildingName", s(b, "buildingName"), "buildingId", i(b, "buildingId"));
    }

    JsonObject page(List<JsonObject> all, Map<String, String> p) {
        int pg = Math.max(1, n(p, "page")), limit = p.get("limit") == null ? 1000 : Math.max(1, n(p, "limit"));
        JsonArray list = new JsonArray();
        for (int k = (pg - 1) * limit; k < Math.min(all.size(), pg * limit); k++) list.add(all.get(k));
        return ok("成功", "page", obj("totalCount", all.size(), "pageSize", limit, "totalPage", (all.size() + limit - 1) / limit,
                "currPage", pg, "list", list));
    }

    // ---- plain helpers shared with Forum, Signalling and DoorStation ----

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static JsonObject ok(String msg, Object... kv) {
        return put(obj("code", 0, "msg", msg), kv);
    }

    static JsonObject fail(int code, String msg) {
        return obj("code", code, "msg", msg);
    }

    static JsonObject obj(Object... kv) {
        return put(new JsonObject(), kv);
    }

    static JsonObject put(JsonObject o, Object... kv) {
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            if (v instanceof JsonElement) o.add((String) kv[k], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[k], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[k], (Boolean) v);
            else o.addProperty((String) kv[k], v == null ? null : v.toString());
        }
        return o;
    }

    static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (from.has(k)) o.add(k, from.get(k));
        return o;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int i(JsonObject o, String k) {
        String v = s(o, k);
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    static int n(Map<String, String> p, String k) {
        try {
            return Integer.parseInt(p.get(k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static List<JsonObject> where(JsonArray a, String k, Object v) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : a) if (String.valueOf(v).equals(s((JsonObject) e, k))) r.add((JsonObject) e);
        return r;
    }

    static JsonObject one(JsonArray a, String k, Object v) {
        List<JsonObject> r = v == null ? new ArrayList<JsonObject>() : where(a, k, v);
        return r.isEmpty() ? null : r.get(0);
    }

    /** Query and url-encoded form fields; any other body stays whole (ISO-8859-1, byte for byte) under "". */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(readAll(ex.getRequestBody()), ISO_8859_1);
        for (String q : new String[]{ex.getRequestURI().getRawQuery(), type != null && type.startsWith("application/x-www-form-urlencoded") ? body : null}) {
            if (q == null || q.isEmpty()) continue;
            for (String kv : q.split("&")) {
                int eq = kv.indexOf('=');
                p.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        p.put("", body);
        return p;
    }

    /** The file name and bytes of one multipart/form-data field, or null. */
    static byte[][] part(String body, String type, String field) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : body.split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = new String(part.substring(0, h).getBytes(ISO_8859_1), UTF_8);
            if (!head.contains("name=\"" + field + "\"")) continue;
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            String data = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            return new byte[][]{(m.find() ? m.group(1) : "").getBytes(UTF_8), data.getBytes(ISO_8859_1)};
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
