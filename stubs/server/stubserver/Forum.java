// Stands in for the forum backend behind RetrofitHelper2 (one category per estate, its topics and replies;
// success code "ok"). The caller is known by the query parameters _uid and bearerToken (its nodebb id and token).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.StubServer.i;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.one;
import static stubserver.StubServer.s;

class Forum implements HttpHandler {
    final StubServer server;

    Forum(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        JsonObject out;
        try {
            Map<String, String> p = StubServer.params(ex);
            synchronized (server) {
                out = answer(ex.getRequestMethod(), ex.getRequestURI().getPath().split("/"), p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = obj("code", "error", "msg", e.toString());
        }
        StubServer.reply(ex, 200, "application/json;charset=utf-8", out.toString().getBytes(UTF_8));
    }

    JsonObject answer(String method, String[] path, Map<String, String> p) {
        JsonObject me = one(server.users, "nodebbId", p.get("_uid"));
        if (me == null || !s(me, "nodebbToken").equals(p.get("bearerToken"))) return obj("code", "not-authorised", "msg", "请重新登录");
        // /api/v2/app/category/{cid}/{page}, /api/v2/app/mycategory/{cid}/{page}
        if (method.equals("GET") && path.length == 7 && (path[4].equals("category") || path[4].equals("mycategory"))) {
            JsonObject category = one(server.estates, "nodebbCategoryId", path[5]);
            if (category == null) return obj("code", "not-found", "msg", "版块不存在");
            JsonArray list = new JsonArray();
            for (int k = server.topics.size() - 1; k >= 0; k--) {
                JsonObject t = server.topics.get(k).getAsJsonObject();
                if (!s(t, "cid").equals(path[5]) || path[4].equals("mycategory") && i(t, "uid") != i(me, "nodebbId")) continue;
                JsonArray teasers = new JsonArray();
                for (JsonElement r : t.getAsJsonArray("replies")) {
                    JsonObject reply = (JsonObject) r;
                    teasers.add(obj("pid", s(reply, "pid"), "uid", s(reply, "uid"), "timestamp", s(reply, "timestamp"), "tid", s(t, "tid"),
                            "content", s(reply, "content"), "user", user(i(reply, "uid")), "timestampISO", iso(reply)));
                }
                list.add(obj("tid", s(t, "tid"), "uid", s(t, "uid"), "cid", s(t, "cid"), "mainPid", s(t, "mainPid"),
                        "title", s(t, "title"), "titleRaw", s(t, "title"), "slug", s(t, "tid") + "/topic",
                        "timestamp", s(t, "timestamp"), "timestampISO", iso(t), "postcount", String.valueOf(teasers.size() + 1),
                        "viewcount", "0", "locked", "0", "deleted", "0", "pinned", "0",
                        "category", obj("cid", s(t, "cid"), "name", s(category, "estateName"), "disabled", false),
                        "user", user(i(t, "uid")), "content", s(t, "content"), "teasers", teasers,
                        "isOwner", i(t, "uid") == i(me, "nodebbId")));
            }
            return obj("code", "ok", "payload", obj("nextStart", list.size(), "topics", list, "topicCount", list.size()));
        }
        long now = System.currentTimeMillis();
        // POST /api/v2/topics (cid, title, content): a new topic
        if (method.equals("POST") && path.length == 4 && path[3].equals("topics")) {
            if (one(server.estates, "nodebbCategoryId", p.get("cid")) == null) return obj("code", "not-found", "msg", "版块不存在");
            if (p.get("title") == null || p.get("title").isEmpty()) return obj("code", "bad-request", "msg", "请输入内容");
            int tid = server.nextId++, pid = server.nextId++;
            JsonObject t = obj("tid", tid, "cid", StubServer.n(p, "cid"), "uid", i(me, "nodebbId"), "title", p.get("title"),
                    "content", p.get("content"), "timestamp", now, "mainPid", pid, "replies", new JsonArray());
            server.topics.add(t);
            return post(t, pid, p.get("content"), me, now, true);
        }
        // POST /api/v2/topics/{tid} (content): a reply
        if (method.equals("POST") && path.length == 5 && path[3].equals("topics")) {
            JsonObject t = one(server.topics, "tid", path[4]);
            if (t == null) return obj("code", "not-found", "msg", "帖子不存在");
            if (p.get("content") == null || p.get("content").isEmpty()) return obj("code", "bad-request", "msg", "请输入内容");
            int pid = server.nextId++;
            t.getAsJsonArray("replies").add(obj("pid", pid, "uid", i(me, "nodebbId"), "content", p.get("content"), "timestamp", now));
            return post(t, pid, p.get("content"), me, now, false);
        }
        return obj("code", "not-found", "msg", "接口不存在");
    }

    JsonObject post(JsonObject t, int pid, String content, JsonObject me, long time, boolean main) {
        return obj("code", "ok", "payload", obj("pid", pid, "uid", s(me, "nodebbId"), "tid", s(t, "tid"), "content", content,
                "timestamp", time, "deleted", 0, "cid", s(t, "cid"), "isMain", main, "user", user(i(me, "nodebbId")),
                "topic", obj("tid", s(t, "tid"), "title", s(t, "title"), "cid", s(t, "cid"),
                        "postcount", String.valueOf(t.getAsJsonArray("replies").size() + 1), "mainPid", s(t, "mainPid")),
                "selfPost", true, "timestampISO", Instant.ofEpochMilli(time).toString()));
    }

    JsonObject user(int uid) {
        JsonObject u = one(server.users, "nodebbId", uid);
        String name = s(u, "nickname") == null || s(u, "nickname").isEmpty() ? s(u, "mobile") : s(u, "nickname");
        return obj("uid", String.valueOf(uid), "username", name, "userslug", name, "picture", s(u, "headPic"));
    }

    static String iso(JsonObject o) {
        return Instant.ofEpochMilli(Long.parseLong(s(o, "timestamp"))).toString();
    }
}
