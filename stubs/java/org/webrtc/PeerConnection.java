// Stands in for org.webrtc.PeerConnection of the WebRTC native engine (native, can't run here); no media flows.
// createOffer/createAnswer write SDP text from the local streams and the remote offer; the
// a=msid lines of a remote description become remote streams (onAddStream). When an answer is set, locally or
// remotely, one host candidate per m-line is reported (onIceCandidate); ICE is CONNECTED once both descriptions are
// set and a remote candidate was added. getStats counts up from CONNECTED. Callbacks run on this connection's worker
// thread.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PeerConnection {
    private static final Random random = new Random();

    private final Observer observer;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "webrtc-worker");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final String sessionId = Long.toString(random.nextLong() & Long.MAX_VALUE);
    private final String iceUfrag = Integer.toHexString(random.nextInt());
    private final String icePwd = UUID.randomUUID().toString().replace("-", "");
    private final int port = 50000 + random.nextInt(10000);
    // Touched on the worker thread only.
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Set<String> remoteTrackIds = new HashSet<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private long connectedAt;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile boolean disposed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.observer = observer;
    }

    public void addStream(final MediaStream stream) {
        post(new Runnable() {
            @Override
            public void run() {
                localStreams.add(stream);
            }
        });
    }

    /** No media is sent, so there is nothing to limit. */
    public void setBitrate(Integer min, Integer current, Integer max) {
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                // The offer asks to receive each medium whose OfferToReceive<Medium> is "true".
                List<Section> wanted = new ArrayList<>();
                // This stub gives both media an m-line, written as inactive when there is no local
                // track of that medium and no request to receive it; WebRTC leaves such a medium
                // out of the offer.
                for (String kind : new String[]{"audio", "video"}) {
                    Section section = new Section(kind);
                    String receive = constraints.get("OfferToReceive"
                            + Character.toUpperCase(kind.charAt(0)) + kind.substring(1));
                    section.direction = "true".equals(receive) ? "sendrecv" : "recvonly";
                    wanted.add(section);
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, makeSdp(wanted)));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                SessionDescription offer = remoteDescription;
                if (offer == null || offer.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("No remote offer to answer.");
                    return;
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                        makeSdp(parse(offer.description))));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                localDescription = sdp;
                // Setting a local description always succeeds here, while the native connection
                // checks the description and its signaling state and calls onSetFailure when
                // either is wrong.
                sdpObserver.onSetSuccess();
                // Candidates come only once an answer is set, so an offerer gets them after the
                // remote answer arrives; WebRTC starts gathering as soon as any local description
                // is set, the offer included.
                if (sdp.type == SessionDescription.Type.ANSWER) {
                    gatherCandidates();
                }
                checkConnected();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                remoteDescription = sdp;
                addRemoteStreams(sdp.description);
                sdpObserver.onSetSuccess();
                if (sdp.type == SessionDescription.Type.ANSWER) {
                    gatherCandidates();
                }
                checkConnected();
            }
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void addIceCandidate(final IceCandidate candidate) {
        post(new Runnable() {
            @Override
            public void run() {
                // This stub accepts a candidate at any time, while WebRTC refuses one as long as
                // no remote description is set.
                remoteCandidates.add(candidate);
                checkConnected();
            }
        });
    }

    public void removeIceCandidates(final IceCandidate[] candidates) {
        post(new Runnable() {
            @Override
            public void run() {
                for (IceCandidate removed : candidates) {
                    for (Iterator<IceCandidate> it = remoteCandidates.iterator(); it.hasNext(); ) {
                        if (it.next().sdp.equals(removed.sdp)) {
                            it.remove();
                        }
                    }
                }
            }
        });
    }

    public void getStats(final RTCStatsCollectorCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStatsDelivered(stats());
            }
        });
    }

    /** No callback follows. */
    public void dispose() {
        disposed = true;
        worker.shutdown();
    }

    private void post(final Runnable task) {
        if (disposed) {
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    task.run();
                }
            }
        });
    }

    /**
     * Because connectedAt is set, CONNECTED is reported at most once, and it is the only state
     * this stub ever sends; the native connection passes through CHECKING first and reports
     * DISCONNECTED, FAILED or CLOSED when the link drops or closes.
     */
    private void checkConnected() {
        if (connectedAt == 0 && localDescription != null && remoteDescription != null
                && !remoteCandidates.isEmpty()) {
            connectedAt = System.currentTimeMillis();
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    private void gatherCandidates() {
        List<Section> sections = parse(localDescription.description);
        for (int i = 0; i < sections.size(); i++) {
            // This stub reports one loopback host candidate per m-line, all on one port; the
            // native engine gathers per network interface and adds server-reflexive and relay
            // candidates from the ICE servers.
            observer.onIceCandidate(new IceCandidate(sections.get(i).mid, i,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
        }
    }

    private void addRemoteStreams(String sdp) {
        List<MediaStream> added = new ArrayList<>();
        for (Section section : parse(sdp)) {
            if (section.streamId == null) {
                continue;
            }
            MediaStream stream = remoteStreams.get(section.streamId);
            if (stream == null) {
                stream = new MediaStream(section.streamId);
                remoteStreams.put(section.streamId, stream);
                added.add(stream);
            }
            if (remoteTrackIds.add(section.trackId)) {
                stream.addTrack(new MediaStreamTrack(section.trackId, section.kind));
            }
        }
        for (MediaStream stream : added) {
            observer.onAddStream(stream);
        }
    }

    /**
     * One m-line for each of the peer's: this side receives what the peer sends and sends its
     * first local track of a medium where the peer receives.
     */
    private String makeSdp(List<Section> peer) {
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        StringBuilder media = new StringBuilder();
        for (Section section : peer) {
            boolean audio = "audio".equals(section.kind);
            MediaStream stream = null;
            for (MediaStream local : localStreams) {
                if (stream == null && !(audio ? local.audioTracks : local.videoTracks).isEmpty()) {
                    stream = local;
                }
            }
            boolean receive = section.direction.equals("sendrecv") || section.direction.equals("sendonly");
            boolean send = stream != null
                    && (section.direction.equals("sendrecv") || section.direction.equals("recvonly"));
            bundle.append(' ').append(section.mid);
            media.append("m=").append(section.kind).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111" : " 9 UDP/TLS/RTP/SAVPF 96")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(section.mid)
                    .append("\r\na=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePwd)
                    .append("\r\na=").append(send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive"))
                    .append("\r\n");
            if (send) {
                MediaStreamTrack track = (audio ? stream.audioTracks : stream.videoTracks).get(0);
                media.append("a=msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n");
            }
            media.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return "v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + bundle + "\r\n" + media;
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section section = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                section = new Section(line.substring(2).split(" ")[0]);
                sections.add(section);
            } else if (section == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                section.mid = line.substring(6);
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                section.streamId = ids[0];
                section.trackId = ids.length > 1 ? ids[1] : ids[0] + "-" + section.kind;
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                section.direction = line.substring(2);
            }
        }
        return sections;
    }

    /**
     * Members of the types TelteriaStatsHelper reads. Nominal rates: audio 50 packets and 4000
     * bytes a second, video 640x480 at 15 frames, 60 packets and 62500 bytes a second.
     */
    private RTCStatsReport stats() {
        Map<String, RTCStats> report = new LinkedHashMap<>();
        boolean connected = connectedAt != 0;
        // Figures grow at fixed rates from the time of CONNECTED and are never measured: 10 s
        // after it, a remote video track shows 625000 bytes, 600 packets and 150 frames at
        // 640x480, with 1 ms round trip and no loss or jitter.
        double seconds = connected ? (System.currentTimeMillis() - connectedAt) / 1000.0 : 0;
        Map<String, Object> pair = put(report, "candidate-pair", "pair");
        pair.put("state", connected ? "succeeded" : "in-progress");
        pair.put("writable", connected);
        pair.put("localCandidateId", "local");
        pair.put("remoteCandidateId", "remote");
        pair.put("currentRoundTripTime", 0.001);
        put(report, "local-candidate", "local").put("candidateType", "host");
        String remoteType = "host";
        for (IceCandidate candidate : remoteCandidates) {
            int at = candidate.sdp.indexOf(" typ ");
            if (at >= 0) {
                remoteType = candidate.sdp.substring(at + 5).split(" ")[0];
            }
        }
        put(report, "remote-candidate", "remote").put("candidateType", remoteType);
        long bytesSent = 0;
        long bytesReceived = 0;
        for (MediaStream stream : localStreams) {
            bytesSent += trackStats(report, stream, false, seconds);
        }
        for (MediaStream stream : remoteStreams.values()) {
            bytesReceived += trackStats(report, stream, true, seconds);
        }
        pair.put("bytesSent", BigInteger.valueOf(bytesSent));
        pair.put("bytesReceived", BigInteger.valueOf(bytesReceived));
        return new RTCStatsReport(report);
    }

    /** Adds track and rtp entries of the stream's tracks; returns their bytes. */
    private long trackStats(Map<String, RTCStats> report, MediaStream stream, boolean remote, double seconds) {
        long total = 0;
        List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        for (MediaStreamTrack track : tracks) {
            boolean audio = "audio".equals(track.kind());
            long bytes = (long) (seconds * (audio ? 4000 : 62500));
            Map<String, Object> members = put(report, "track", "track-" + track.id());
            members.put("remoteSource", remote);
            members.put("kind", track.kind());
            if (!audio) {
                // A disabled local camera track sends no frame, so it has no frame size.
                boolean sending = remote || track.enabled();
                if (sending) {
                    members.put("frameWidth", 640L);
                    members.put("frameHeight", 480L);
                }
                members.put(remote ? "framesReceived" : "framesSent", sending ? (long) (seconds * 15) : 0L);
            }
            members = put(report, remote ? "inbound-rtp" : "outbound-rtp", "rtp-" + track.id());
            members.put("mediaType", track.kind());
            members.put(remote ? "packetsReceived" : "packetsSent", (long) (seconds * (audio ? 50 : 60)));
            members.put(remote ? "bytesReceived" : "bytesSent", BigInteger.valueOf(bytes));
            if (remote) {
                members.put("packetsLost", 0L);
                members.put("jitter", 0.0);
            }
            total += bytes;
        }
        return total;
    }

    private static Map<String, Object> put(Map<String, RTCStats> report, String type, String id) {
        Map<String, Object> members = new HashMap<>();
        report.put(id, new RTCStats(type, id, members));
        return members;
    }

    /** One m-line of an SDP. */
    private static class Section {
        final String kind;
        String mid;
        String direction = "sendrecv";
        String streamId;
        String trackId;

        Section(String kind) {
            this.kind = kind;
            this.mid = kind;
        }
    }

    public enum IceTransportsType {
        RELAY, ALL
    }

    public enum TcpCandidatePolicy {
        ENABLED, DISABLED
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum IceConnectionState {
        CONNECTED, DISCONNECTED, FAILED
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    /** The stand-in makes host candidates whatever the settings. */
    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /**
     * This stub only ever calls onIceCandidate, onIceConnectionChange and onAddStream; the native
     * connection also reports signaling, gathering and receiving changes, renegotiation and added
     * tracks.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }
}
