// Stands in for com.telteria.video.base.core.config.ClientConfig of the Telteria video base SDK (not served): a result code and the ICE servers to use.
package com.telteria.video.base.core.config;

import java.util.List;

import org.webrtc.PeerConnection;

public class ClientConfig {
    private final int code;
    private final List<PeerConnection.IceServer> iceServers;

    /** code: 0 OK, 1 token invalid, 2 token expired. */
    public ClientConfig(int code, List<PeerConnection.IceServer> iceServers) {
        this.code = code;
        this.iceServers = iceServers;
    }

    public int getCode() {
        return code;
    }

    public List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }
}
