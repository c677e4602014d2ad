// Stands in for org.webrtc.PeerConnectionFactory of the WebRTC native engine (a plain stand-in, see PeerConnection).
package org.webrtc;

public class PeerConnectionFactory {

    /** The constraints (DTLS-SRTP) change nothing here. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(configuration, observer);
    }

    public MediaStream createLocalMediaStream(String id) {
        return new MediaStream(id);
    }

    /**
     * Takes no AudioSource, unlike WebRTC's createAudioTrack(id, source).
     */
    public MediaStreamTrack createAudioTrack(String id) {
        return new MediaStreamTrack(id, "audio");
    }

    public MediaStreamTrack createVideoTrack(String id) {
        return new MediaStreamTrack(id, "video");
    }
}
