// Stands in for org.webrtc.RTCStatsCollectorCallback of the WebRTC native engine (a plain stand-in, see PeerConnection).
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
