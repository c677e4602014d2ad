package com.telteria.video.call.peerconnection;

import org.webrtc.SessionDescription;

/**
 * A remote offer paired with the preferred codec to report when that offer is answered.
 */
class PendingRemoteSdp {
    private final SessionDescription description;
    private final String codec;

    PendingRemoteSdp(SessionDescription description, String codec) {
        this.description = description;
        this.codec = codec;
    }

    SessionDescription getDescription() {
        return description;
    }

    String getCodec() {
        return codec;
    }
}
