// Stands in for com.telteria.video.base.core.peerconnection.PeerConnectionBitrateConfig of the Telteria video base SDK (not served): the bitrate bounds of a call, in bits per second.
package com.telteria.video.base.core.peerconnection;

public class PeerConnectionBitrateConfig {
    private static final PeerConnectionBitrateConfig instance = new PeerConnectionBitrateConfig();

    public static PeerConnectionBitrateConfig getInstance() {
        return instance;
    }

    public int getMinBitrate() {
        return 100000;
    }

    public int getMaxBitrate() {
        return 1000000;
    }
}
