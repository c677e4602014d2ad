/*
 * Callbacks for signaling events: an expired or invalid token, and an incoming call with its ICE
 * servers and preferred video codec.
 */
package com.telteria.video.call.rtc;

import java.util.List;
import java.util.Map;

import org.webrtc.PeerConnection;

public interface CallingEvents {
    void onTokenExpired();
    void onTokenInvalid();
    void onCalled(String callId, String fromUid, String data, List<PeerConnection.IceServer> iceServers,
                  String preferredVideoCodec, Map<String, String> extra);
}
