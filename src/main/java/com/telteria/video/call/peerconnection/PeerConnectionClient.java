/*
 * Wraps one WebRTC peer connection behind a process-wide singleton. Most work, including every SDP
 * observer callback, is posted to a single-thread executor, so fields such as peerConnection,
 * queueState and pendingRemoteSdps change in task order. createPeerConnection must come first;
 * later tasks find a null connection and return or skip. A local offer, or an answer to a remote
 * offer, passes through LocalSdpObserver, which reorders codecs, sets the description and reports
 * it to PeerConnectionEvents. Remote ICE candidates are buffered until an answer is applied.
 * Network type changes trigger ICE restarts, and a timer polls stats once ICE connects.
 */
package com.telteria.video.call.peerconnection;

import android.text.TextUtils;

import com.telteria.video.base.TelteriaVideoError;
import com.telteria.video.base.core.NetworkMonitor;
import com.telteria.video.base.core.TelteriaVideoErrors;
import com.telteria.video.base.core.peerconnection.PeerConnectionBitrateConfig;
import com.telteria.video.base.core.peerconnection.PeerConnectionFactoryHolder;
import com.telteria.video.base.util.LogUtil;
import com.telteria.video.base.util.logging.LogWrapper;
import com.telteria.video.call.TelteriaVideoCallOptions;
import com.telteria.video.call.report.ReportDataManager;
import com.telteria.video.call.stats.TelteriaStatsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class PeerConnectionClient {
    private static final LogWrapper log = LogUtil.getLogWrapper(PeerConnectionClient.class
            .getSimpleName());
    /**
     * Built eagerly, so the constructor registers the network observer when the class loads.
     * Nothing here removes that observer.
     */
    private static PeerConnectionClient sInstance = new PeerConnectionClient();
    /**
     * Both SDP observers are shared by every call. localSdpObserver gets the create callbacks and
     * the setLocalDescription callbacks. remoteSdpObserver is passed only to setRemoteDescription.
     */
    private final PeerConnectionObserver pcObserver = new PeerConnectionObserver();
    private final LocalSdpObserver localSdpObserver = new LocalSdpObserver();
    private final RemoteSdpObserver remoteSdpObserver = new RemoteSdpObserver();

    private PeerConnectionEvents events;
    private PeerConnection peerConnection;
    private MediaConstraints pcConstraints;
    private MediaConstraints sdpConstraints;
    /**
     * A non-null list means remote candidates are being buffered. Connection setup creates the
     * list, and draining sets it back to null, after which candidates go straight to the
     * connection.
     */
    private List<IceCandidate> queuedRemoteCandidates;
    /**
     * Remote offers that carry a restart id wait here, so the answer can echo the restart id of
     * the offer it answers.
     */
    private List<PendingRemoteSdp> pendingRemoteSdps = new ArrayList<>();
    /**
     * Null or empty leaves local SDP untouched; see preferCodec.
     */
    private String preferredCodec;
    private Timer statsTimer;
    /**
     * Set once this side has created an offer. It decides whether restartIce makes the new offer
     * here or asks the listener to start the restart.
     */
    private boolean offerCreated;
    /**
     * PROCESSING while a restart-id offer is being answered. Later restart-id offers then wait in
     * pendingRemoteSdps instead of being applied.
     */
    private QueueState queueState = QueueState.IDLE;
    private final NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
    /**
     * On a change to any of the listed connection types, an ICE restart is queued. Every other
     * type falls to default and is ignored.
     */
    private final NetworkMonitor.Observer networkObserver = new NetworkMonitor.Observer() {
        @Override
        public void onConnectionTypeChanged(NetworkMonitor.ConnectionType connectionType) {
            switch (connectionType) {
                case CONNECTION_WIFI:
                case CONNECTION_2G:
                case CONNECTION_3G:
                case CONNECTION_4G:
                case CONNECTION_ETHERNET:
                    restartIce();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Written on the caller's thread in createPeerConnection and on the executor in restartIce,
     * hence volatile. Only createPeerConnection sets it back to false, so after one restart every
     * later offer in that call is reported with true.
     */
    private volatile boolean iceRestarting = false;

    /**
     * A single thread runs tasks one at a time in the order they were submitted. That ordering is
     * what lets tasks queued after createPeerConnection see the connection it creates.
     */
    private final ExecutorService executor;

    private enum QueueState {
        IDLE, PROCESSING
    }

    private PeerConnectionClient() {
        executor = Executors.newSingleThreadExecutor();
        registerNetworkObserver();
    }

    private void registerNetworkObserver() {
        networkMonitor.addObserver(networkObserver);
    }

    public static PeerConnectionClient getInstance() {
        return sInstance;
    }

    /**
     * Returns before the connection exists. Calls made afterwards are queued behind the setup
     * task, so they run against the new connection.
     */
    public void createPeerConnection(final List<PeerConnection.IceServer> iceServers,
                                     final MediaStream localMediaStream,
                                     final PeerConnectionEvents events,
                                     final TelteriaVideoCallOptions.IceTransportPolicy iceTransportPolicy,
                                     final String preferredCodec) {
        // These resets run on the caller's thread before the task below. A new call therefore
        // never inherits the previous call's offer, restart or queue state. The connection itself
        // is left to a close task that may still be queued, so that task can dispose it.
        this.events = events;
        this.preferredCodec = preferredCodec;
        this.offerCreated = false;
        this.iceRestarting = false;
        this.pendingRemoteSdps.clear();
        this.queueState = QueueState.IDLE;
        this.pcConstraints = null;
        this.sdpConstraints = null;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor before the connection is made. sdpConstraints is still null
                // until then, but every task that reads it is queued later.
                createMediaConstraints();
                PeerConnectionFactory peerConnectionFactory = PeerConnectionFactoryHolder
                        .getPeerConnectionFactory();
                PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration
                        (iceServers);
                // Any policy other than ALL maps to RELAY, so only relayed candidates are used.
                rtcConfig.iceTransportsType = iceTransportPolicy == TelteriaVideoCallOptions.IceTransportPolicy.ALL ?
                        PeerConnection.IceTransportsType.ALL : PeerConnection.IceTransportsType.RELAY;
                // TCP candidates are not gathered.
                rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
                peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig,
                        pcConstraints, pcObserver);
                // The stream is attached before any offer or answer task can run, so its tracks
                // are present in the first SDP.
                peerConnection.addStream(localMediaStream);
                applyBitrateConfig();
                // Created last, so remote candidates that arrive from here on are buffered until
                // drainQueuedCandidates runs.
                queuedRemoteCandidates = new ArrayList<>();
            }
        });
    }

    private void applyBitrateConfig() {
        PeerConnectionBitrateConfig bitrateConfig = PeerConnectionBitrateConfig.getInstance();
        int minBitrate = bitrateConfig.getMinBitrate();
        int maxBitrate = bitrateConfig.getMaxBitrate();
        // The min and max values come from the shared bitrate config. No current value is passed.
        peerConnection.setBitrate(minBitrate, null, maxBitrate);
    }

    /**
     * Queued behind any pending tasks, so those finish against the live connection. Tasks queued
     * after disposal see null and return. Per-call flags are left as they are;
     * createPeerConnection resets them.
     */
    public void closePeerConnection() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The stats timer stops first, so no new stats requests are posted. Any that are
                // already queued find the connection null.
                disableStatsEvents();
                if (peerConnection != null) {
                    peerConnection.dispose();
                    peerConnection = null;
                }
            }
        });
    }

    /**
     * If this side made the original offer, it makes a new one here. Otherwise the listener is
     * told to get the remote side to restart. The IceRestart entry in sdpConstraints is always
     * present.
     */
    public void restartIce() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                    return;
                }
                iceRestarting = true;
                if (offerCreated) {
                    peerConnection.createOffer(localSdpObserver, sdpConstraints);
                } else {
                    events.onRestartIce();
                }
            }
        });
    }

    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                    return;
                }
                // Set before the offer is created, so a restart queued later takes the local-offer
                // path.
                offerCreated = true;
                peerConnection.createOffer(localSdpObserver, sdpConstraints);
            }
        });
    }

    /**
     * Does not touch the restart-id queue. How the resulting answer is reported depends on
     * queueState when LocalSdpObserver.onSetSuccess runs.
     */
    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                    return;
                }
                peerConnection.createAnswer(localSdpObserver, sdpConstraints);
            }
        });
    }

    /**
     * Example: restart-id offers X and Y arrive back to back. X is applied and queueState becomes
     * PROCESSING. Y is added and waits. When X's answer is set, two entries are queued, so X's
     * answer is dropped and Y is applied. Y's answer is then sent with Y's restart id.
     */
    public void setRemoteDescription(final SessionDescription sdp, final String restartId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                    return;
                }
                log.debug("Set remote description, type is %s.", sdp.type);
                // Only offers with a restart id go through the pending queue. All other
                // descriptions are applied directly.
                if (!TextUtils.isEmpty(restartId)) {
                    if (sdp.type == SessionDescription.Type.OFFER) {
                        pendingRemoteSdps.add(new PendingRemoteSdp(sdp, restartId));
                        if (queueState == QueueState.PROCESSING) {
                            // The offer stays queued. LocalSdpObserver.onSetSuccess applies it
                            // once the current answer is set.
                            return;
                        }
                        queueState = QueueState.PROCESSING;
                    }
                }
                // Answers and offers without a restart id also arrive here, even while PROCESSING,
                // and are applied at once.
                peerConnection.setRemoteDescription(remoteSdpObserver, sdp);
            }
        });
    }

    /**
     * Candidates that arrive before the connection exists are dropped. Candidates that arrive
     * while the buffer is non-null keep their arrival order.
     */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    if (queuedRemoteCandidates != null) {
                        queuedRemoteCandidates.add(candidate);
                    } else {
                        peerConnection.addIceCandidate(candidate);
                    }
                }
            }
        });
    }

    /**
     * Passed straight to the connection. Buffered candidates are not checked against this list.
     */
    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                    return;
                }
                peerConnection.removeIceCandidates(candidates);
            }
        });
    }

    /**
     * Synchronized because it is called from the ICE state callback, not the executor. The null
     * check makes a repeated CONNECTED state a no-op, so there is never a second timer.
     * TelteriaStatsHelper.reset runs only when a new timer starts.
     */
    public synchronized void enableStatsEvents() {
        if (statsTimer != null) {
            return;
        }
        TelteriaStatsHelper.reset();
        statsTimer = new Timer("TelteriaStatsTimer");
        // The timer thread only posts work. getStats runs on the executor, in order with the other
        // tasks. The first run comes after 2000 ms, then every 2000 ms.
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        requestStats();
                    }
                });
            }
        }, 2000, 2000);
    }

    /**
     * Cancelling stops future timer runs only. A requestStats task that is already queued still
     * runs and needs the null check there.
     */
    public synchronized void disableStatsEvents() {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    private void requestStats() {
        if (peerConnection == null) {
            return;
        }
        peerConnection.getStats(new RTCStatsCollectorCallback() {
            @Override
            public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
                // The report goes to the listener unchanged.
                events.onPeerConnectionStatsReady(rtcStatsReport);
            }
        });
    }

    /**
     * Both constraint sets are rebuilt for each connection. sdpConstraints carries IceRestart for
     * every offer and answer made here, including the first offer of a call.
     */
    private void createMediaConstraints() {
        pcConstraints = new MediaConstraints();
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        sdpConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
    }

    /**
     * Runs after a remote answer is set, or after a local answer is sent. Example: three buffered
     * candidates give three addIceCandidate calls, then the list becomes null. Later candidates go
     * straight in, and a second drain does nothing.
     */
    private void drainQueuedCandidates() {
        log.debug("Start to drain candidates. ");
        if (queuedRemoteCandidates != null) {
            log.debug("Candidates queued : %s", queuedRemoteCandidates.size());
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /**
     * Cuts the queue down to its newest offer, dropping those in between, and applies it. That
     * entry stays so its restart id can be echoed with the answer. Example: with offers A, B, C
     * queued, only C is applied and kept.
     */
    private synchronized void applyLatestRemoteDescription() {
        // Needs at least one entry, because get on an empty list would throw. Both callers only
        // call this when the list is non-empty.
        PendingRemoteSdp latestRemoteSdp =
                pendingRemoteSdps.get(pendingRemoteSdps.size() - 1);
        pendingRemoteSdps.clear();
        pendingRemoteSdps.add(latestRemoteSdp);
        // Its answer goes through LocalSdpObserver.onSetSuccess again, which sends it if no newer
        // offer has arrived meanwhile.
        peerConnection.setRemoteDescription(remoteSdpObserver, latestRemoteSdp.getDescription());
    }

    /**
     * Each callback hops to the executor, so it runs in order with the public operations. After
     * close it sees a null connection.
     */
    private class LocalSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null) {
                        return;
                    }
                    // The codec reorder applies to both offers and answers before they are set
                    // locally. The SDP that is later sent therefore matches what was set.
                    SessionDescription sessionDescription = preferCodec(sdp,
                            preferredCodec);
                    peerConnection.setLocalDescription(localSdpObserver, sessionDescription);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null) {
                        return;
                    }
                    // Branches on the type of the description now set locally, not on which call
                    // started the chain.
                    if (peerConnection.getLocalDescription() != null) {
                        if (peerConnection.getLocalDescription().type == SessionDescription
                                .Type.OFFER) {
                            log.debug("we've just set offer's SDP so time to send it");
                            SessionDescription localDescription = peerConnection
                                    .getLocalDescription();
                            // Candidates are not drained here. For an offer, that happens when the
                            // remote answer is set.
                            events.onSendOffer(localDescription, iceRestarting);
                        } else if (peerConnection.getLocalDescription().type ==
                                SessionDescription.Type.ANSWER) {
                            log.debug("we've just set answer's SDP so time to send it, drain remote " +
                                    "and send local ICE candidates.");

                            SessionDescription localDescription = peerConnection
                                    .getLocalDescription();
                            // In queue mode, an answer to an older offer is not sent while newer
                            // offers wait. The newest offer is applied instead and answered when
                            // this runs again. With one entry left, its answer goes out with that
                            // entry's restart id, and buffered candidates are drained.
                            if (queueState == QueueState.PROCESSING) {
                                // Newer offers arrived while this one was being answered. The
                                // answer just set is not sent, and the newest offer is applied
                                // instead.
                                if (pendingRemoteSdps.size() > 1) {
                                    applyLatestRemoteDescription();
                                } else if (pendingRemoteSdps.size() == 1) {
                                    // The answered offer leaves the queue, and its restart id goes
                                    // out with the answer.
                                    PendingRemoteSdp lastRemoteSdp = pendingRemoteSdps.remove(0);
                                    String restartId = lastRemoteSdp.getRestartId();
                                    events.onSendAnswer(localDescription, restartId);
                                    if (pendingRemoteSdps.isEmpty()) {
                                        // With the queue emptied, candidates buffered during the
                                        // exchange are applied. IDLE lets the next restart-id
                                        // offer be applied at once.
                                        drainQueuedCandidates();
                                        queueState = QueueState.IDLE;
                                    } else {
                                        applyLatestRemoteDescription();
                                    }
                                }
                            } else {
                                // Offers applied outside the queue are answered with no restart id.
                                events.onSendAnswer(localDescription, null);
                                drainQueuedCandidates();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            log.error("LocalSDPObserver onCreateFailure : " + error);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Resetting to IDLE stops later restart-id offers from waiting forever behind
                    // one that failed.
                    queueState = QueueState.IDLE;
                    events.onPeerConnectionCreateFailed(new TelteriaVideoError(41004, error));
                    events.onError(TelteriaVideoErrors.CONVERSATION_CONNECT_FAILED);
                }
            });
        }

        @Override
        public void onSetFailure(final String error) {
            log.error("LocalSDPObserver onSetFailure : " + error);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    queueState = QueueState.IDLE;
                    events.onPeerConnectionCreateFailed(new TelteriaVideoError(41004, error));
                    events.onError(TelteriaVideoErrors.CONVERSATION_CONNECT_FAILED);
                }
            });
        }
    }

    /**
     * The create callbacks are unused, because this observer is only passed to
     * setRemoteDescription.
     */
    private class RemoteSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {

        }

        @Override
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null) {
                        return;
                    }
                    if (peerConnection.getRemoteDescription() != null) {
                        if (peerConnection.getRemoteDescription().type == SessionDescription.Type
                                .OFFER) {
                            log.debug("we've just set remote SDP so time to create answer.");
                            // Remote offers are answered here directly. The answer then follows
                            // the same LocalSdpObserver path as one made through createAnswer.
                            peerConnection.createAnswer(localSdpObserver, sdpConstraints);
                        } else if (peerConnection.getRemoteDescription().type ==
                                SessionDescription.Type.ANSWER) {
                            // A remote answer completes a local offer, so buffered candidates can
                            // now be applied.
                            drainQueuedCandidates();
                        }
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            log.error("RemoteSDPObserver onCreateFailure : " + error);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onPeerConnectionCreateFailed(new TelteriaVideoError(41004, error));
                    events.onError(TelteriaVideoErrors.CONVERSATION_CONNECT_FAILED);
                }
            });
        }

        @Override
        public void onSetFailure(final String error) {
            log.error("RemoteSDPObserver onSetFailure : " + error);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    queueState = QueueState.IDLE;
                    events.onPeerConnectionCreateFailed(new TelteriaVideoError(41004, error));
                    events.onError(TelteriaVideoErrors.CONVERSATION_CONNECT_FAILED);
                }
            });
        }
    }

    /**
     * Called by WebRTC rather than on the executor. The candidate and stream callbacks post to the
     * executor, but the ICE state change calls the listener directly.
     */
    private class PeerConnectionObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            log.debug("onSignalingChange %s", newState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            log.debug("onIceConnectionChange %s", newState);
            // A later CONNECTED state, for example after a restart, leaves the existing stats
            // timer running.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                enableStatsEvents();
                events.onIceConnected();
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {

            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                log.error("Ice connect failed.");
                ReportDataManager.status = 2;
                disableStatsEvents();
                // Only FAILED reaches the listener. DISCONNECTED does nothing, so a short drop
                // that recovers keeps stats running.
                events.onIceDisconnected();
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            log.debug("onIceConnectionReceivingChange %s,", receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            log.debug("onIceGatheringChange %s", newState);
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Posted to the executor, so the listener gets candidates in the order WebRTC reports
            // them, after any tasks queued earlier.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onIceCandidate(candidate);
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onIceCandidatesRemoved(candidates);
                }
            });
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onAddStream(stream);
                }
            });
        }

        @Override
        public void onRemoveStream(MediaStream stream) {

        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }
    }

    /**
     * A null or empty codec returns the same object. Otherwise a new description of the same type
     * is built, reordering only the video section.
     */
    private SessionDescription preferCodec(SessionDescription sessionDescription, String codec) {
        if (TextUtils.isEmpty(codec)) {
            return sessionDescription;
        }
        log.debug("Start to add prefercodec " + codec);

        String reorderedSdp = preferCodecInSdp(sessionDescription.description, codec, false);
        return new SessionDescription(sessionDescription.type, reorderedSdp);
    }

    // Moves the payload type of the given codec to the front of the m= line's format list.
    private String preferCodecInSdp(String sdp, String codec, boolean audio) {
        String[] lines = sdp.split("\r\n");
        // Matches lines such as "a=rtpmap:96 VP8/90000" and captures the payload type, here 96.
        // The codec name match is case-sensitive.
        Pattern pattern = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$");
        String mediaDescription;
        int mLineIndex = -1;
        String codecPayloadType = null;
        if (audio) {
            mediaDescription = "m=audio ";
        } else {
            mediaDescription = "m=video ";
        }
        // Stops as soon as both the first video m= line and a matching rtpmap line are found. The
        // first matching rtpmap line anywhere in the SDP is the one used.
        for (int j = 0; j < lines.length && (mLineIndex == -1 || codecPayloadType == null); j++) {
            if (lines[j].startsWith(mediaDescription)) {
                mLineIndex = j;
            } else {
                Matcher m = pattern.matcher(lines[j]);
                if (m.matches()) {
                    codecPayloadType = m.group(1);
                }
            }
        }
        // With no video section, or no rtpmap for the codec, the SDP is returned as it came in.
        if (mLineIndex == -1) {
            return sdp;
        }
        if (codecPayloadType == null) {
            return sdp;
        }
        String[] sdpFmtCodes = lines[mLineIndex].split(" ");
        // An m= line has the media type, port and protocol before its payload types, so there must
        // be more than three tokens. Example: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with the
        // codec at 98 becomes "m=video 9 UDP/TLS/RTP/SAVPF 98 96 97".
        if (sdpFmtCodes.length > 3) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(sdpFmtCodes[0]).append(" ");
            stringBuilder.append(sdpFmtCodes[1]).append(" ");
            stringBuilder.append(sdpFmtCodes[2]).append(" ");
            stringBuilder.append(codecPayloadType);
            for (int i = 3; i < sdpFmtCodes.length; i++) {
                if (!sdpFmtCodes[i].equals(codecPayloadType)) {
                    stringBuilder.append(" ").append(sdpFmtCodes[i]);
                }
            }
            lines[mLineIndex] = stringBuilder.toString();
        }
        // Every line, including the last, is rejoined with CRLF, so the result always ends with
        // CRLF.
        StringBuilder stringBuilderNew = new StringBuilder();
        for (String line : lines) {
            stringBuilderNew.append(line).append("\r\n");
        }
        return stringBuilderNew.toString();
    }
}
