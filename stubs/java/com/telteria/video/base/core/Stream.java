// Stands in for com.telteria.video.base.core.Stream of the Telteria video base SDK (not served): a media stream with its attributes, shown in a TelteriaVideoView.
package com.telteria.video.base.core;

import com.telteria.video.base.TelteriaVideoView;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;

public class Stream {
    private final MediaStream mediaStream;
    private Map<String, String> attributes = new HashMap<>();

    public Stream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
    }

    public MediaStream getMediaStream() {
        return mediaStream;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public void enableVideo(boolean enable) {
        for (MediaStreamTrack track : mediaStream.videoTracks) {
            track.setEnabled(enable);
        }
    }

    /** The view shows the first video track, if there is one. */
    public void attach(TelteriaVideoView view) {
        if (!mediaStream.videoTracks.isEmpty()) {
            view.setVideoTrack(mediaStream.videoTracks.get(0));
        }
    }
}
