package com.telteria.video.call.peerconnection;

import org.webrtc.SessionDescription;

/**
 * A remote offer paired with the ICE-restart id to echo when that offer is answered.
 */
class PendingRemoteSdp {
    private final SessionDescription description;
    private final String restartId;

    PendingRemoteSdp(SessionDescription description, String restartId) {
        this.description = description;
        this.restartId = restartId;
    }

    SessionDescription getDescription() {
        return description;
    }

    String getRestartId() {
        return restartId;
    }
}
