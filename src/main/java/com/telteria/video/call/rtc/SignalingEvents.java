package com.telteria.video.call.rtc;

import com.telteria.video.call.CallStatus;

import java.util.List;
import java.util.Map;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Callbacks for signaling messages of a call, fired from socket message handling. Each passes the
 * call id and sender.
 */
public interface SignalingEvents {
    /**
     * Callback fired once remote SDP is received.
     */
    void onRemoteDescription(SessionDescription sdp, String cid, String from, String restartId);

    /**
     * Callback fired once remote Ice candidate is received.
     */
    void onRemoteIceCandidate(IceCandidate candidate, String cid, String from);

    /**
     * Callback fired once remote Ice candidate removals are received.
     */
    void onRemoteIceCandidatesRemoved(IceCandidate[] candidates, String cid, String from);

    /**
     * Callback fired once channel is closed.
     */
    void onByeMessage(String cid, String from);

    /**
     * Callback fire once remote call is accepted, rejected or busy.
     */
    void onResponse(CallStatus status, String cid, String from, List<PeerConnection.IceServer> iceServers, String preferredVideoCodec, Map<String, String> attributes);

    /**
     * Fired when the peer asks for an ICE restart. The message carries only the call id and
     * sender.
     */
    void onRestartIce(String cid, String from);
}
