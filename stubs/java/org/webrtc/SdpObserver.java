// Stands in for org.webrtc.SdpObserver of the WebRTC native engine (a plain stand-in, see PeerConnection).
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
