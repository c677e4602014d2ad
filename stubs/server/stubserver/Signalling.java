// Stands in for the video signalling server (WebSocket at /ws): connect ->
// connack with a TURN entry, the uid taken from the token's text before the first '.'; every message with `to`
// relayed to that uid with `from` added (held until that uid connects); device/start/end acknowledged.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import static stubserver.StubServer.obj;
import static stubserver.StubServer.s;

class Signalling extends WebSocketServer {
    static final String TURN = "turn:127.0.0.1:3478";
    final Map<String, WebSocket> peers = new HashMap<>();
    final Map<String, List<String>> waiting = new HashMap<>();
    final List<JsonObject> reports = Collections.synchronizedList(new ArrayList<JsonObject>());
    final CountDownLatch started = new CountDownLatch(1);
    DoorStation station;

    Signalling() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    static JsonArray iceServers() {
        JsonArray a = new JsonArray();
        a.add(obj("url", TURN, "type", "turn"));
        return a;
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        if (!text.trim().startsWith("{")) return;   // heartbeats "0", "1", ...
        JsonObject m = new JsonParser().parse(text).getAsJsonObject();
        String type = s(m, "type"), uid = conn.getAttachment();
        if ("connect".equals(type)) {
            String token = m.has("msg") ? s(m.getAsJsonObject("msg"), "token") : null;
            if (token == null || token.isEmpty()) {
                conn.send(obj("type", "connack", "msg", obj("code", 1)).toString());
                return;
            }
            uid = token.split("\\.")[0];
            conn.setAttachment(uid);
            synchronized (waiting) {
                peers.put(uid, conn);
                conn.send(obj("type", "connack", "msg", obj("code", 0, "iceServers", iceServers())).toString());
                List<String> held = waiting.remove(uid);
                if (held != null) for (String h : held) conn.send(h);
            }
        } else if (uid == null) {
            return;
        } else if (m.has("to")) {
            String to = m.remove("to").getAsString();
            m.addProperty("from", uid);
            send(to, m);
        } else if ("device".equals(type) || "start".equals(type) || "end".equals(type) || "quality".equals(type)) {
            reports.add(m);
            if (!"quality".equals(type)) conn.send(obj("type", type + "ack", "cid", s(m, "cid"), "msg", obj("code", 0)).toString());
        }
    }

    /** Delivers to the door station, to the uid's socket, or holds it until that uid connects. */
    void send(String to, JsonObject m) {
        if (to.equals(station.uid)) {
            station.onMessage(m);
            return;
        }
        synchronized (waiting) {
            WebSocket c = peers.get(to);
            if (c != null && c.isOpen()) c.send(m.toString());
            else {
                if (!waiting.containsKey(to)) waiting.put(to, new ArrayList<String>());
                waiting.get(to).add(m.toString());
            }
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String uid = conn.getAttachment();
        synchronized (waiting) {
            if (uid != null && peers.get(uid) == conn) peers.remove(uid);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    /**
     * Java-WebSocket's selector sets a connection back to read-only once it has written its queue, so a send
     * made on another thread during that write can wait in the queue until the next send. This asks again,
     * every 20 ms, for the writes of any connection with output left.
     */
    @Override
    public void onStart() {
        new Timer("signalling-flush", true).schedule(new TimerTask() {
            @Override
            public void run() {
                for (WebSocket c : getConnections())
                    if (!((WebSocketImpl) c).outQueue.isEmpty()) onWriteDemand(c);
            }
        }, 20, 20);
        started.countDown();
    }
}
