// Stands in for org.webrtc.MediaStream of the WebRTC native engine (a plain stand-in, see PeerConnection): an id and its tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {
    public final List<MediaStreamTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<MediaStreamTrack> videoTracks = new CopyOnWriteArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void addTrack(MediaStreamTrack track) {
        ("audio".equals(track.kind()) ? audioTracks : videoTracks).add(track);
    }
}
