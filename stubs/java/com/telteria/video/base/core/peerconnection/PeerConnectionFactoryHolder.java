// Stands in for com.telteria.video.base.core.peerconnection.PeerConnectionFactoryHolder of the Telteria video base SDK (not served): the one shared factory of the media engine stand-in.
package com.telteria.video.base.core.peerconnection;

import org.webrtc.PeerConnectionFactory;

public class PeerConnectionFactoryHolder {
    private static PeerConnectionFactory factory;

    public static synchronized PeerConnectionFactory getPeerConnectionFactory() {
        if (factory == null) {
            factory = new PeerConnectionFactory();
        }
        return factory;
    }
}
