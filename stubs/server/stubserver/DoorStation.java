// Stands in for a door station (the visitor's intercom at the building door): a plain peer inside the server
// with its own signalling uid. ring() starts a call session with a snapshot picture; after the app's
// ready(guid, sdid) it calls that uid, offers on accept, trickles candidates, and answers bye with bye.
// The app can also call it: it rings, and answer()/reject() answer; a call while busy gets busy.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static stubserver.StubServer.i;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.one;
import static stubserver.StubServer.s;
import static stubserver.StubServer.where;

public class DoorStation {
    /** What a ring names: the call's guid, the push alias (a resident's login token, or null) and the push content. */
    public static class Ring {
        public final String guid, alias, content;

        Ring(String guid, String alias, String content) {
            this.guid = guid;
            this.alias = alias;
            this.content = content;
        }
    }

    public final String uid = "doorstation";
    private final StubServer server;
    private final Signalling signalling;
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private String cid, peer, restartId;
    private boolean caller, ringing;

    DoorStation(StubServer server, Signalling signalling) {
        this.server = server;
        this.signalling = signalling;
    }

    /** A visitor rings that room on a door device of its building; null when there is no such room. */
    public Ring ring(String roomNumber) {
        synchronized (server) {
            JsonObject room = one(server.rooms, "roomNumber", roomNumber);
            if (room == null) return null;
            JsonObject device = one(server.devices, "buildingId", i(room, "buildingId"));
            String guid = UUID.randomUUID().toString().replace("-", ""), alias = null;
            long last = -1;
            for (JsonObject h : where(server.households, "roomId", i(room, "roomId"))) {
                JsonObject u = one(server.users, "userId", i(h, "userId"));
                if (u != null && u.has("token") && u.get("loginTime").getAsLong() > last) {
                    last = u.get("loginTime").getAsLong();
                    alias = s(u, "token");
                }
            }
            server.calls.put(guid, obj("guid", guid, "roomId", i(room, "roomId"), "roomNumber", roomNumber, "mac", s(device, "mac")));
            server.pics.put(guid, 1);
            return new Ring(guid, alias, obj("guid", guid).toString());
        }
    }

    /** The types of the signalling messages that reached the station, oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Answers the app's ringing call; false when nothing rings. */
    public synchronized boolean answer() {
        if (!ringing) return false;
        ringing = false;
        send("accept", obj("attributes", obj(), "turnCredential", credential()));
        return true;
    }

    public synchronized boolean reject() {
        if (!ringing) return false;
        send("reject", obj());
        end();
        return true;
    }

    public synchronized boolean hangUp() {
        if (cid == null) return false;
        send("bye", obj());
        end();
        return true;
    }

    /** After the app's ready(guid, sdid): calls that uid. */
    synchronized void call(String to, String guid, String roomNumber) {
        cid = UUID.randomUUID().toString().replace("-", "");
        peer = to;
        caller = true;
        ringing = false;
        restartId = null;
        send("call", obj("iceServers", Signalling.iceServers(), "turnCredential", credential(), "data", guid,
                "attributes", obj("guid", guid, "roomNumber", roomNumber)));
    }

    synchronized void onMessage(JsonObject m) {
        String type = s(m, "type"), from = s(m, "from"), id = s(m, "cid");
        received.add(type);
        if (type.equals("call")) {
            if (cid != null) {
                signalling.send(from, obj("type", "busy", "cid", id, "from", uid, "msg", obj()));
            } else {
                cid = id;
                peer = from;
                caller = false;
                ringing = true;
            }
            return;
        }
        if (cid == null || !cid.equals(id) || !peer.equals(from)) return;
        JsonObject msg = m.has("msg") ? m.getAsJsonObject("msg") : obj();
        if (type.equals("accept") && caller) {
            offer(null);
        } else if (type.equals("answer") && caller && (restartId == null || restartId.equals(s(msg, "restartId")))) {
            candidates();
        } else if (type.equals("offer") && !caller) {
            String offer = s(msg, "sdp");
            send("answer", obj("sdp", sdp(answerTo(offer, "audio"), answerTo(offer, "video")), "restartId", s(msg, "restartId")));
            candidates();
        } else if (type.equals("restartice") && caller) {
            offer(UUID.randomUUID().toString().replace("-", ""));
        } else if (type.equals("bye")) {
            send("bye", obj());
            end();
        } else if (type.equals("reject") || type.equals("busy")) {
            end();
        }
    }

    private void end() {
        cid = null;
        ringing = false;
        restartId = null;
    }

    private void offer(String restart) {
        restartId = restart;
        send("offer", obj("sdp", sdp("sendonly", "sendonly"), "restartId", restart));
    }

    private void candidates() {
        for (int k = 0; k < 2; k++)
            send("candidate", obj("sdpMid", k == 0 ? "audio" : "video", "sdpMLineIndex", k,
                    "sdp", "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + k) + " typ host"));
    }

    private void send(String type, JsonObject msg) {
        if (msg.has("restartId") && msg.get("restartId").isJsonNull()) msg.remove("restartId");
        signalling.send(peer, obj("type", type, "cid", cid, "from", uid, "msg", msg));
    }

    private JsonObject credential() {
        return obj("username", uid, "credential", UUID.randomUUID().toString());
    }

    /** The direction this side answers with for the direction the offer has on that medium. */
    static String answerTo(String offer, String mid) {
        String media = null;
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) media = line.substring(2, line.indexOf(' '));
            else if (mid.equals(media) && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                String d = line.substring(2);
                return d.equals("sendonly") ? "recvonly" : d.equals("recvonly") ? "sendonly" : d;
            }
        }
        return "inactive";
    }

    /** SDP text: an audio and a video section, a=msid where this side sends. */
    static String sdp(String audio, String video) {
        StringBuilder b = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE audio video\r\n");
        String[][] media = {{"audio", "111", audio, "opus/48000/2"}, {"video", "96", video, "VP8/90000"}};
        for (String[] m : media) {
            b.append("m=").append(m[0]).append(" 9 UDP/TLS/RTP/SAVPF ").append(m[1]).append("\r\nc=IN IP4 0.0.0.0\r\na=mid:")
                    .append(m[0]).append("\r\na=ice-ufrag:x\r\na=ice-pwd:y\r\na=").append(m[2]).append("\r\n");
            if (m[2].startsWith("send")) b.append("a=msid:doorstation doorstation-").append(m[0]).append("\r\n");
            b.append("a=rtpmap:").append(m[1]).append(' ').append(m[3]).append("\r\n");
        }
        return b.toString();
    }
}
