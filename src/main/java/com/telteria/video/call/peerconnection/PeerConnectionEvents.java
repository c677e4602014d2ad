package com.telteria.video.call.peerconnection;

import com.telteria.video.base.TelteriaVideoError;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;

/**
 * Peer connection events.
 */
public interface PeerConnectionEvents {

    /**
     * Called once the local offer has been set and is ready to be sent.
     */
    void onSendOffer(SessionDescription description, boolean isIceRestart);

    /**
     * The restart id is the one queued with the answered offer. It is null when that offer bypassed
     * the queue.
     */
    void onSendAnswer(SessionDescription description, String restartId);

    void onIceCandidate(IceCandidate iceCandidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onIceConnected();

    void onIceDisconnected();

    void onPeerConnectionCreateFailed(TelteriaVideoError error);

    void onPeerConnectionStatsReady(RTCStatsReport report);

    void onError(TelteriaVideoError error);

    void onAddStream(MediaStream stream);

    /**
     * Requested when ICE must restart but this side has not created an offer.
     */
    void onRestartIce();
}
