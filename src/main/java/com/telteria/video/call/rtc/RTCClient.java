/*
 * Builds the JSON signaling messages of a video call and exchanges them over a TelteriaSocket. It
 * sends calls, answers to calls, SDP offers and answers, ICE candidates and reports, and routes
 * each incoming message by its type field to callingEvents or signalingEvents. Every outgoing
 * message but connect goes through sendOrQueue, which holds it in restoreMessages until a connack
 * marks the client connected; the socket callbacks send connect on open and clear connected on
 * close. The iceServers array taken from a connack is reused in outgoing calls and in incoming
 * responses, and restartId ties an ICE-restart offer to the only answer that may carry a restart
 * id. Device, start and end reports are stored through ReportDataManager and resent until a code-0
 * ack deletes them or their retry count passes 3.
 */
package com.telteria.video.call.rtc;

import android.text.TextUtils;

import com.telteria.video.base.core.VideoContext;
import com.telteria.video.base.util.ConvertToJsonUtil;
import com.telteria.video.base.util.LogUtil;
import com.telteria.video.base.util.logging.LogWrapper;
import com.telteria.video.call.CallStatus;
import com.telteria.video.call.Version;
import com.telteria.video.call.database.DatabaseReportInfo;
import com.telteria.video.call.platform.ClientInfoConfig;
import com.telteria.video.call.platform.DeviceInfoManager;
import com.telteria.video.call.platform.NetWorkManager;
import com.telteria.video.call.report.EndProtocolData;
import com.telteria.video.call.report.QualityProtocolData;
import com.telteria.video.call.report.ReportDataManager;
import com.telteria.video.call.report.StartProtocolData;
import com.telteria.video.call.utilities.IdGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Negotiates signaling for chatting to reach the peer
 */
public class RTCClient {
    private LogWrapper logger = LogUtil.getLogWrapper(RTCClient.class.getSimpleName());

    /**
     * Receives incoming calls and the token-invalid and token-expired results of a connack.
     * handleCalled returns early while it is null.
     */
    private CallingEvents callingEvents;
    /**
     * Receives responses, SDPs, candidates, bye and restart messages. Each of those handlers
     * returns without acting while it is null.
     */
    private SignalingEvents signalingEvents;

    /**
     * Starts empty and is replaced only by a connack that carries iceServers. call embeds it in
     * outgoing calls, and handleResponse builds the PeerConnection servers from it.
     */
    private JSONArray iceServers = new JSONArray();

    /**
     * Messages built while the socket is not connected, kept in send order and replayed by
     * resendRestoredMessages after the next connack that takes the token. Guarded by this object.
     */
    private List<String> restoreMessages = new ArrayList<String>();
    /**
     * Id of the latest ICE-restart offer sent by this client. An incoming answer that carries a
     * restartId is dropped unless it equals this value, ignoring case. call, accept and bye reset
     * it, and so does an incoming bye.
     */
    private String restartId;

    /**
     * True from a connack that takes the token until the socket closes. Volatile so a write made in
     * the socket callbacks is visible to any thread that sends.
     */
    private volatile boolean connected = false;

    public void setCallingEvents(CallingEvents callingEvents) {
        this.callingEvents = callingEvents;
    }

    public void setSignalingEvents(SignalingEvents signalingEvents) {
        this.signalingEvents = signalingEvents;
    }

    /**
     * Sends a call carrying the current iceServers. If the socket is not connected, the message is
     * queued and its iceServers are replaced with the connack's list when it is replayed.
     */
    public void call(String to, String data, String cid, Map<String, String> attributes) {
        // A new call starts with no pending ICE restart, so a stale restart answer from an earlier
        // call cannot match.
        restartId = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "call");
            jsonObject.put("cid", cid);
            jsonObject.put("to", to);
            JSONObject msg = new JSONObject();
            msg.put("iceServers", iceServers);
            msg.put("data", data);
            msg.put("attributes", ConvertToJsonUtil.convertToJson(attributes));
            jsonObject.put("msg", msg);
            sendOrQueue(jsonObject.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Sends an accept with the given attributes as a JSON object. It also records the accept time
     * for the reports, at the moment of sending or queueing.
     */
    public void accept(String to, String cid, Map<String, String> attributes) {
        restartId = null;
        ReportDataManager.setAcceptTime(System.currentTimeMillis());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "accept");
            jsonObject.put("cid", cid);
            jsonObject.put("to", to);
            JSONObject msg = new JSONObject();
            msg.put("attributes", ConvertToJsonUtil.convertToJson(attributes));
            jsonObject.put("msg", msg);
            sendOrQueue(jsonObject.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    public void busy(String to, String cid) {
        sendSimpleMessage(to, cid, "busy");
    }

    public void reject(String to, String cid) {
        sendSimpleMessage(to, cid, "reject");
    }

    /**
     * Only bye clears restartId among the three simple messages; busy and reject leave it as it
     * is.
     */
    public void bye(String to, String cid) {
        restartId = null;
        sendSimpleMessage(to, cid, "bye");
    }

    /**
     * With restartIce set, a new restartId is generated and stored before sending. The offer
     * carries it, and handleRemoteDescription accepts only an answer echoing that id. Without
     * restartIce, the stored id is left unchanged.
     */
    public void sendOfferSdp(SessionDescription sdp, String to, String cid, boolean restartIce) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "offer");
            jsonObject.put("cid", cid);
            jsonObject.put("to", to);
            JSONObject msg = new JSONObject();
            if (restartIce) {
                restartId = IdGenerator.genUniqueId(System.currentTimeMillis());
                msg.put("restartId", restartId);
            }
            msg.put("sdp", sdp.description);
            jsonObject.put("msg", msg);
            sendOrQueue(jsonObject.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Does nothing unless ReportDataManager.shouldReport allows it. The device report is stored
     * first and then sent together with every other stored report, so it goes out through
     * sendAllCachedReportData and not directly.
     */
    public void reportDeviceProtocolData(String cid, int role) {
        if (!ReportDataManager.shouldReport()) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "device");
            jsonObject.put("cid", cid);
            JSONObject msg = new JSONObject();
            msg.put("role", role);
            msg.put("did", DeviceInfoManager.getUniqueId());
            msg.put("model", DeviceInfoManager.getModel());
            msg.put("os", DeviceInfoManager.getOS());
            msg.put("sdk", "android-" + Version.CODE);
            msg.put("brand", DeviceInfoManager.getBrand());
            // The network type is read from the Android context held by VideoContext at the time
            // of the report.
            msg.put("net", NetWorkManager.getNetWorkType(VideoContext.getInstance().getAndroidContext()));
            jsonObject.put("msg", msg);

            ReportDataManager.saveReportData(cid, jsonObject, "device");
            sendAllCachedReportData();
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Unlike device, start and end reports, a quality report is not stored through
     * ReportDataManager. It is sent or queued once, and no ack type in onMessage removes it.
     */
    public void reportQualityProtocolData(String cid, int role, QualityProtocolData qualityProtocolData) {
        if (!ReportDataManager.shouldReport()) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "quality");
            jsonObject.put("cid", cid);
            JSONObject msg = new JSONObject();
            msg.put("role", role);
            msg.put("resolutionSent", qualityProtocolData.resolutionSent);
            msg.put("resolutionRecv", qualityProtocolData.resolutionRecv);
            msg.put("frameRateSent", qualityProtocolData.frameRateSent);
            msg.put("frameRateRecv", qualityProtocolData.frameRateRecv);
            msg.put("bitRateRecv", qualityProtocolData.bitRateRecv);
            msg.put("bitRateSent", qualityProtocolData.bitRateSent);
            msg.put("rtt", qualityProtocolData.rtt);
            msg.put("packetLossAudio", qualityProtocolData.packetLossAudio);
            msg.put("packetLossVideo", qualityProtocolData.packetLossVideo);
            msg.put("jitterAudio", qualityProtocolData.jitterAudio);
            msg.put("jitterVideo", qualityProtocolData.jitterVideo);
            msg.put("transferOut", qualityProtocolData.transferOut);
            msg.put("transferIn", qualityProtocolData.transferIn);
            msg.put("connType", qualityProtocolData.connType);
            jsonObject.put("msg", msg);
            sendOrQueue(jsonObject.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * An empty or null reason marks a successful start: status 1 with the timing and preset
     * fields. Any other reason gives status 2 with only the reason. The report is stored and then
     * flushed with all stored reports.
     */
    public void reportStartProtocolData(String cid, int role, String reason, StartProtocolData startProtocolData) {
        if (!ReportDataManager.shouldReport()) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "start");
            jsonObject.put("cid", cid);
            JSONObject msg = new JSONObject();
            msg.put("role", role);
            if (TextUtils.isEmpty(reason)) {
                msg.put("status", 1);
                msg.put("connTime", startProtocolData.connTime);
                msg.put("pop", startProtocolData.pop);
                msg.put("connType", startProtocolData.connType);
                msg.put("presetResolution", startProtocolData.presetResolution);
                msg.put("presetFrameRate", startProtocolData.presetFrameRate);
            } else {
                msg.put("status", 2);
                msg.put("reason", reason);
            }
            jsonObject.put("msg", msg);
            ReportDataManager.saveReportData(cid, jsonObject, "start");
            sendAllCachedReportData();
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Walks every stored failed report. A record with retryTime up to 3 is resent, and its count
     * is raised only once the record is over 5 minutes old. A record with retryTime above 3 is
     * deleted without sending.
     */
    public void sendAllCachedReportData() {
        List<DatabaseReportInfo> failData = ReportDataManager.getAllFailedData();
        logger.debug("failedData", "There are " + failData.size() + " failed data");
        if (failData.size() > 0) {
            for (DatabaseReportInfo databaseReportInfo : failData) {
                // Example: retryTime 3 and stored 6 minutes ago gives over 300000 ms elapsed, so
                // the count becomes 4 and the record is still sent. On the next call it fails this
                // test and is deleted.
                if (databaseReportInfo.retryTime <= 3) {
                    // 5 * 1000 * 60 is 300000 ms. A record younger than that is resent without
                    // raising its count, so quick repeated flushes do not use up its retries.
                    if (System.currentTimeMillis() - databaseReportInfo.time > 5 * 1000 * 60) {
                        ReportDataManager.updateCount(databaseReportInfo.cid, databaseReportInfo.type, databaseReportInfo.retryTime + 1);
                    }
                    // Each resend goes through sendOrQueue, so while disconnected the stored
                    // report is also queued. A record stays stored until handleReportAck deletes
                    // it.
                    sendOrQueue(databaseReportInfo.jsonObject);
                } else {
                    ReportDataManager.deleteReportData(databaseReportInfo.cid, databaseReportInfo.type);
                }
            }
        }
    }

    /**
     * Stored under type end and flushed with the other stored reports. A matching endack with code
     * 0 deletes it.
     */
    public void reportEndProtocolData(String cid, int role, EndProtocolData endProtocolData) {
        if (!ReportDataManager.shouldReport()) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "end");
            jsonObject.put("cid", cid);
            JSONObject msg = new JSONObject();
            msg.put("role", role);
            msg.put("status", endProtocolData.status);
            msg.put("duration", endProtocolData.duration);
            msg.put("transferOut", endProtocolData.transferOut);
            msg.put("transferIn", endProtocolData.transferIn);
            msg.put("connType", endProtocolData.connType);
            jsonObject.put("msg", msg);
            ReportDataManager.saveReportData(cid, jsonObject, "end");
            sendAllCachedReportData();
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * restartId is the id read from the remote offer by handleRemoteDescription. It is echoed back
     * only when not empty, so the offering side can match this answer to its restart.
     */
    public void sendAnswerSdp(SessionDescription sdp, String to, String cid, String restartId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "answer");
            jsonObject.put("cid", cid);
            jsonObject.put("to", to);
            JSONObject msg = new JSONObject();
            msg.put("sdp", sdp.description);
            if (!TextUtils.isEmpty(restartId)) {
                msg.put("restartId", restartId);
            }
            jsonObject.put("msg", msg);
            sendOrQueue(jsonObject.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Sends one local candidate with its m-line index, mid and sdp under the message's msg object.
     */
    public void sendLocalIceCandidate(IceCandidate candidate, String to, String cid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "candidate");
            jsonObject.put("cid", cid);
            jsonObject.put("to", to);
            JSONObject msg = new JSONObject();
            msg.put("sdpMLineIndex", candidate.sdpMLineIndex);
            msg.put("sdpMid", candidate.sdpMid);
            msg.put("sdp", candidate.sdp);
            jsonObject.put("msg", msg);
            sendOrQueue(jsonObject.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Packs every removed candidate into one message, one array entry per candidate. An empty
     * array still sends a message with an empty candidates list.
     */
    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates, String to, String cid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "candidate-remove");
            jsonObject.put("cid", cid);
            jsonObject.put("to", to);
            JSONArray candidateArray = new JSONArray();
            for (IceCandidate c : candidates) {
                JSONObject candidate = new JSONObject();
                candidate.put("label", c.sdpMLineIndex);
                candidate.put("id", c.sdpMid);
                candidate.put("candidate", c.sdp);
                candidateArray.put(candidate);
            }
            JSONObject msg = new JSONObject();
            msg.put("candidates", candidateArray);
            jsonObject.put("msg", msg);
            sendOrQueue(jsonObject.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Shared by busy, reject and bye. The msg object is sent empty, and handleBye reads only cid
     * and from of an incoming bye.
     */
    private void sendSimpleMessage(String to, String cid, String type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("cid", cid);
            jsonObject.put("to", to);
            JSONObject msg = new JSONObject();
            jsonObject.put("msg", msg);
            sendOrQueue(jsonObject.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Asks the peer to restart ICE. The peer's handler forwards only cid and from to onRestartIce.
     */
    public void sendRestartIce(String to, String cid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "restartice");
            jsonObject.put("cid", cid);
            jsonObject.put("to", to);
            JSONObject msg = new JSONObject();
            jsonObject.put("msg", msg);
            sendOrQueue(jsonObject.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Every outgoing message but connect passes through here, so the queue keeps the order in which
     * messages were produced.
     */
    private synchronized void sendOrQueue(String message) {
        if (!connected) {
            restoreMessages.add(message);
        } else {
            socket.sendTextMessage(message);
        }
    }

    /**
     * Reads the token and appId from VideoContext at each open, so a token changed before
     * notifyTokenChanged is used on the reconnect.
     */
    private void sendConnect() {
        String token = VideoContext.getInstance().getToken();
        String appId = VideoContext.getInstance().getAppId();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "connect");
            JSONObject msg = new JSONObject();
            msg.put("token", token);
            msg.put("appId", appId);
            JSONObject clientInfo = new JSONObject();
            clientInfo.put("sdk", ClientInfoConfig.SDK);
            clientInfo.put("sdkVersion", ClientInfoConfig.SDKVERSION);
            clientInfo.put("os", ClientInfoConfig.OS);
            clientInfo.put("osVersion", ClientInfoConfig.OSVERSION);
            clientInfo.put("brand", ClientInfoConfig.BRAND);
            clientInfo.put("model", ClientInfoConfig.MODEL);
            msg.put("clientInfo", clientInfo);
            jsonObject.put("msg", msg);
            // Written straight to the socket: connected is still false at this point, and
            // sendOrQueue would queue the connect behind the messages waiting for its own connack.
            socket.sendTextMessage(jsonObject.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Must stay declared above socket. Field initializers run in text order, so socket would
     * otherwise be constructed with a null events object.
     */
    private final TelteriaSocketEvents socketEvents = new TelteriaSocketEvents() {
        @Override
        public void onOpen() {
            // The connect goes straight to the socket. Everything else stays queued until the
            // connack, so nothing is sent before the server has taken the token.
            sendConnect();
        }

        @Override
        public void onClose() {
            // From here until the next connack that takes the token, every send is queued.
            connected = false;
        }

        @Override
        public void onMessage(String message) {
            logger.debug("Text message received.");
            // Text that does not start with an opening brace after trimming is ignored before any
            // JSON parsing.
            if (!message.trim().startsWith("{")) {
                return;
            }
            String messageType = null;
            JSONObject jsonMsg = null;
            try {
                jsonMsg = new JSONObject(message);
                // getString throws when type is missing, and a parse failure lands here too. In
                // both cases messageType stays null and the message is dropped.
                messageType = jsonMsg.getString("type");
            } catch (JSONException e) {
                logger.error("Error while parsing json. Text is : " + message, e);
            }
            if (messageType == null) {
                return;
            }

            // Types not listed here, quality acks included, fall through the switch and are
            // ignored.
            switch (messageType) {
                case "call":
                    handleCalled(jsonMsg);
                    break;
                case "connack":
                    handleConnack(jsonMsg);
                    break;
                case "accept":
                case "reject":
                case "busy":
                    handleResponse(messageType, jsonMsg);
                    break;
                case "offer":
                case "answer":
                    handleRemoteDescription(messageType, jsonMsg);
                    break;
                case "candidate":
                    handleRemoteCandidate(jsonMsg);
                    break;
                case "candidate-remove":
                    handleCandidatesRemoved(jsonMsg);
                    break;
                case "bye":
                    handleBye(jsonMsg);
                    break;
                case "restartice":
                    handleRestartIce(jsonMsg);
                    break;
                case "startack":
                case "endack":
                case "deviceack":
                    handleReportAck(jsonMsg);
                    break;
            }

        }
    };

    private final TelteriaSocket socket = new TelteriaSocket(socketEvents);

    /**
     * Clears the no-reconnect flag set by a connack with code 1 or 2 before reconnecting. The new
     * connect picks up the current token from VideoContext.
     */
    public void notifyTokenChanged() {
        socket.setForceDontReconnect(false);
        socket.disconnect();
        socket.connect();
    }

    public void connect() {
        socket.connect();
    }

    public void disconnect() {
        socket.disconnect();
    }

    /**
     * Synchronized like sendOrQueue, so clearing cannot interleave with a message being added.
     * resendRestoredMessages calls it while already holding this lock.
     */
    public synchronized void clearRestoreMessages() {
        restoreMessages.clear();
    }

    /**
     * If any field read throws, including a server entry without url or type, the whole call is
     * logged and onCalled is not fired. Without a msg object, the callback gets null data, null
     * codec and empty collections.
     */
    private void handleCalled(JSONObject jsonMsg) {
        if (null == callingEvents) {
            return;
        }
        try {
            String from = jsonMsg.getString("from");
            String cid = jsonMsg.getString("cid");
            String data = null;
            Map<String, String> attributeMap = new HashMap<>();
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();
            String preferredVideoCodec = null;
            if (jsonMsg.has("msg")) {
                JSONObject msgObj = jsonMsg.getJSONObject("msg");
                if (msgObj.has("data")) {
                    data = msgObj.getString("data");
                }
                if (msgObj.has("attributes")) {
                    JSONObject attributes = msgObj.getJSONObject("attributes");
                    Iterator<String> iterator = attributes.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        attributeMap.put(key, attributes.getString(key));
                    }
                }
                if (msgObj.has("preferredVideoCodec")) {
                    preferredVideoCodec = msgObj.getString("preferredVideoCodec");
                }
                // The credential is parsed before the server list because it applies to every turn
                // entry. Without turnCredential, turn servers get empty strings for username and
                // credential.
                String username = "", credential = "";
                if (msgObj.has("turnCredential")) {
                    JSONObject turnCredential = msgObj.getJSONObject("turnCredential");
                    username = turnCredential.getString("username");
                    credential = turnCredential.getString("credential");
                }
                if (msgObj.has("iceServers")) {
                    JSONArray iceServerArray = msgObj.getJSONArray("iceServers");
                    for (int i = 0; i < iceServerArray.length(); i++) {
                        JSONObject iceServerObj = iceServerArray.getJSONObject(i);
                        String url = iceServerObj.getString("url");
                        String type = iceServerObj.getString("type");
                        // Only servers typed turn get the credentials. Any other type is built
                        // from its url alone.
                        if (type != null && type.equals("turn")) {
                            iceServers.add(new PeerConnection.IceServer(url, username, credential));
                        } else {
                            iceServers.add(new PeerConnection.IceServer(url));
                        }
                    }
                }
            }
            callingEvents.onCalled(cid, from, data, iceServers, preferredVideoCodec, attributeMap);
        } catch (JSONException e) {
            logger.error("", e);
        }

    }

    /**
     * Code 0 with a url redirects the socket and returns early. The ICE servers are then left as
     * they are, and the queue stays for the new connection. Codes 1 and 2 block reconnecting
     * before disconnecting, so the socket stays down until notifyTokenChanged, and return early
     * too, keeping the queue for the connection after it. Other codes only go on to the server
     * list and replay.
     */
    private void handleConnack(JSONObject jsonMsg) {
        try {
            JSONObject msg = jsonMsg.getJSONObject("msg");
            int code = msg.getInt("code");
            switch (code) {
                case 0:
                    // The server asks to reconnect to another address.
                    if (msg.has("url")) {
                        String url = msg.getString("url");
                        socket.interruptConnByReconnect(url);
                        return;
                    }
                    break;
                case 1:
                    logger.debug("token invalided.");
                    // Sets the no-reconnect flag before disconnecting, so the close does not lead
                    // to an automatic reconnect with the rejected token.
                    socket.setForceDontReconnect(true);
                    socket.disconnect();
                    callingEvents.onTokenInvalid();
                    return;
                case 2:
                    logger.debug("token expired.");
                    socket.setForceDontReconnect(true);
                    socket.disconnect();
                    callingEvents.onTokenExpired();
                    return;
            }
            // The warning is only logged. Handling goes on to the server list and the replay.
            if (msg.has("stopped") && msg.getBoolean("stopped")) {
                logger.warn("账户余额不足，将影响服务器中转功能。P2P 以及 STUN 服务可继续免费使用。");
            }
            // Without iceServers in the connack, the array from an earlier connack, or the empty
            // initial one, stays in use.
            if (msg.has("iceServers")) {
                iceServers = msg.getJSONArray("iceServers");
            }
            // Replayed last, after iceServers is updated, so queued calls carry the servers from
            // this connack.
            resendRestoredMessages();
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * The status is derived from the incoming type: accept, reject or busy. The attributes and
     * codec come from the message, while the ICE servers come from the stored connack list.
     */
    private void handleResponse(String type, JSONObject jsonMsg) {
        if (null == signalingEvents) {
            return;
        }
        try {
            String cid = jsonMsg.getString("cid");
            String from = jsonMsg.getString("from");

            CallStatus callStatus = CallStatus.fromString(type);
            Map<String, String> attributeMap = new HashMap<>();
            String preferredVideoCodec = null;
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();
            if (jsonMsg.has("msg")) {
                JSONObject msgObj = jsonMsg.getJSONObject("msg");
                if (msgObj.has("preferredVideoCodec")) {
                    preferredVideoCodec = msgObj.getString("preferredVideoCodec");
                }
                if (msgObj.has("attributes")) {
                    JSONObject attributes = msgObj.getJSONObject("attributes");
                    Iterator<String> iterator = attributes.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        attributeMap.put(key, attributes.getString(key));
                    }
                }
                // Without turnCredential, the response carries an empty server list even when the
                // connack supplied servers.
                if (msgObj.has("turnCredential")) {
                    JSONObject turnCredential = msgObj.getJSONObject("turnCredential");
                    // this.iceServers is the connack array; the local iceServers list shadows it.
                    // Each entry needs url and type, or the whole response is dropped.
                    for (int i = 0; i < this.iceServers.length(); i++) {
                        JSONObject iceServerObj = this.iceServers.getJSONObject(i);
                        String url = iceServerObj.getString("url");
                        String typeHint = iceServerObj.getString("type");
                        String username = "", credential = "";
                        // Non-turn servers also use the three-argument constructor, with empty
                        // username and credential.
                        if (typeHint != null && typeHint.equals("turn")) {
                            username = turnCredential.getString("username");
                            credential = turnCredential.getString("credential");
                        }
                        iceServers.add(new PeerConnection.IceServer(url, username, credential));
                    }
                }
            }
            signalingEvents.onResponse(callStatus, cid, from, iceServers, preferredVideoCodec, attributeMap);
        } catch (JSONException e) {
            logger.error("", e);
        }

    }

    /**
     * Forwards an offer or answer as a SessionDescription whose type comes from the message type.
     * Any parse error drops the message.
     */
    private void handleRemoteDescription(String type, JSONObject jsonMsg) {
        if (null == signalingEvents) {
            return;
        }
        String cid = null;
        String from = null;
        String sdp = null;
        String msgRestartId = null;
        try {
            cid = jsonMsg.getString("cid");
            from = jsonMsg.getString("from");
            JSONObject msg = jsonMsg.getJSONObject("msg");
            sdp = msg.getString("sdp");
            if (sdp == null) {
                return;
            }
            // An offer with a restartId is always passed on, and its id is handed to the listener
            // to echo in the answer. An answer without a restartId is never filtered.
            if (msg.has("restartId")) {
                msgRestartId = msg.getString("restartId");
                // Example: this client sent a restart offer with id A. An answer carrying A
                // passes, one carrying B is dropped, and after bye or call clears restartId any
                // answer carrying an id is dropped.
                if (type.equalsIgnoreCase("answer")
                        && (restartId == null || !restartId.equalsIgnoreCase(msgRestartId))) {
                    //Unacceptable SDP msg. 返回不处理该消息。
                    return;
                }
            }
        } catch (JSONException e) {
            logger.error("", e);
            return;
        }
        SessionDescription sessionDescription = new SessionDescription(
                SessionDescription.Type.fromCanonicalForm(type), sdp);
        signalingEvents.onRemoteDescription(sessionDescription, cid, from, msgRestartId);
    }

    /**
     * Messages without msg are dropped before parsing.
     */
    private void handleRemoteCandidate(JSONObject jsonMsg) {
        if (null == signalingEvents) {
            return;
        }
        if (!jsonMsg.has("msg")) {
            return;
        }
        String cid = null;
        String from = null;
        IceCandidate remoteCandidate = null;
        try {
            cid = jsonMsg.getString("cid");
            from = jsonMsg.getString("from");
            JSONObject jsonCandidate = jsonMsg.getJSONObject("msg");
            // The candidate needs sdpMid, sdpMLineIndex and sdp. If any read fails,
            // remoteCandidate stays null and no callback fires.
            remoteCandidate = new IceCandidate(
                    jsonCandidate.getString("sdpMid"),
                    jsonCandidate.getInt("sdpMLineIndex"),
                    jsonCandidate.getString("sdp"));
        } catch (JSONException e) {
            logger.error("", e);
        }
        if (remoteCandidate != null) {
            signalingEvents.onRemoteIceCandidate(remoteCandidate, cid, from);
        }
    }

    /**
     * The array is sized to the incoming list, so an empty list forwards a zero-length array. A
     * bad entry drops the whole message.
     */
    private void handleCandidatesRemoved(JSONObject jsonMsg) {
        if (null == signalingEvents) {
            return;
        }
        try {
            String cid = jsonMsg.getString("cid");
            String from = jsonMsg.getString("from");
            JSONObject msg = jsonMsg.getJSONObject("msg");
            JSONArray jsonCandidates = msg.getJSONArray("candidates");
            IceCandidate[] candidates = new IceCandidate[jsonCandidates.length()];
            for (int i = 0; i < jsonCandidates.length(); ++i) {
                JSONObject jsonCandidate = jsonCandidates.getJSONObject(i);
                IceCandidate candidate = new IceCandidate(
                        jsonCandidate.getString("sdpMid"),
                        jsonCandidate.getInt("sdpMLineIndex"),
                        jsonCandidate.getString("sdp"));
                candidates[i] = candidate;
            }
            signalingEvents.onRemoteIceCandidatesRemoved(candidates, cid, from);
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Clearing restartId here means a late restart answer from the ended call is dropped.
     */
    private void handleBye(JSONObject jsonMsg) {
        if (null == signalingEvents) {
            return;
        }
        restartId = null;
        try {
            String cid = jsonMsg.getString("cid");
            String from = jsonMsg.getString("from");
            signalingEvents.onByeMessage(cid, from);
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Only cid and from are read; any msg content is ignored.
     */
    private void handleRestartIce(JSONObject jsonMsg) {
        if (null == signalingEvents) {
            return;
        }
        try {
            String cid = jsonMsg.getString("cid");
            String from = jsonMsg.getString("from");
            signalingEvents.onRestartIce(cid, from);
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Marks the client connected and sends each queued message through sendOrQueue. Queued calls
     * get the iceServers from the connack just handled. A message that fails to parse is dropped.
     * The queue is cleared only after the loop. Holding the lock throughout, a message made
     * meanwhile on another thread goes out after the queue.
     */
    private synchronized void resendRestoredMessages() {
        connected = true;
        // connected was set to true first, so each sendOrQueue call sends instead of adding to
        // restoreMessages. The list is then not changed while this loop iterates over it.
        for (String restoredMessage : restoreMessages) {
            try {
                JSONObject jsonObject = new JSONObject(restoredMessage);
                // Only queued call messages are rewritten. Other types are re-serialized
                // unchanged.
                if (jsonObject.has("type") && jsonObject.getString("type").equalsIgnoreCase("call")) {
                    JSONObject msg = jsonObject.getJSONObject("msg");
                    msg.put("iceServers", iceServers);
                    jsonObject.put("msg", msg);
                }
                sendOrQueue(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Clears the whole queue, including messages that failed to parse, so none of them are
        // retried.
        clearRestoreMessages();
    }

    /**
     * Deletes the stored report named by the ack: for example, startack with code 0 for cid X
     * removes the start record of X. A missing msg or a nonzero code keeps the record for later
     * resends.
     */
    private void handleReportAck(JSONObject jsonMsg) {
        try {
            String type = jsonMsg.getString("type");
            String cid = jsonMsg.getString("cid");
            if (jsonMsg.has("msg")) {
                JSONObject msg = jsonMsg.getJSONObject("msg");
                int code = msg.getInt("code");
                if (code == 0) {
                    // Cuts the type at ack: deviceack becomes device, startack start, endack end.
                    // These match the types used by saveReportData.
                    type = type.substring(0, type.indexOf("ack"));
                    if (ReportDataManager.getReportData(cid, type) != null) {
                        ReportDataManager.deleteReportData(cid, type);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
