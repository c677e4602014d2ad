// Stands in for com.telteria.video.base.LocalStream of the Telteria video base SDK (not served): local microphone/camera capture as tracks of the media engine stand-in; no device is opened.
package com.telteria.video.base;

import com.telteria.video.base.core.Stream;
import com.telteria.video.base.core.VideoContext;
import com.telteria.video.base.core.peerconnection.PeerConnectionFactoryHolder;

import java.util.UUID;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;

public class LocalStream extends Stream {

    private volatile boolean closed;

    private LocalStream(MediaStream mediaStream) {
        super(mediaStream);
    }

    /** One audio and/or one video track, as the options ask; the preset format goes to VideoContext. */
    public static LocalStream create(LocalStreamOptions options) {
        PeerConnectionFactory factory = PeerConnectionFactoryHolder.getPeerConnectionFactory();
        String id = UUID.randomUUID().toString();
        MediaStream stream = factory.createLocalMediaStream(id);
        if (options.isCaptureAudio()) {
            stream.addTrack(factory.createAudioTrack(id + "-audio"));
        }
        if (options.isCaptureVideo()) {
            stream.addTrack(factory.createVideoTrack(id + "-video"));
        }
        VideoContext.getInstance().setVideoFormat(options.getDimension().width,
                options.getDimension().height, options.getMaxFps());
        return new LocalStream(stream);
    }

    /** Stops the capture; no device is opened here, so only the state changes. */
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
