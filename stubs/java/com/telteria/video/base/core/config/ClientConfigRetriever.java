// Stands in for com.telteria.video.base.core.config.ClientConfigRetriever of the Telteria video base SDK (its backend is not served): answers, on its own thread, the ICE servers it holds.
package com.telteria.video.base.core.config;

import android.text.TextUtils;

import com.telteria.video.base.core.VideoContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.webrtc.PeerConnection;

public class ClientConfigRetriever {
    private static final ClientConfigRetriever instance = new ClientConfigRetriever();

    /** A STUN and a TURN entry on this machine; the media stand-in contacts neither. */
    private final List<PeerConnection.IceServer> iceServers = Arrays.asList(
            new PeerConnection.IceServer("stun:127.0.0.1:3478"),
            new PeerConnection.IceServer("turn:127.0.0.1:3478", "telteria", "telteria"));

    public static ClientConfigRetriever getInstance() {
        return instance;
    }

    /** Code 1 (token invalid) without a token, else 0 with a copy of the list. */
    public void retrieveClientConfig(final ClientConfigCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = TextUtils.isEmpty(VideoContext.getInstance().getToken()) ? 1 : 0;
                callBack.onClientConfig(new ClientConfig(code, new ArrayList<>(iceServers)));
            }
        }, "client-config").start();
    }

    public interface ClientConfigCallBack {
        void onClientConfig(ClientConfig config);
    }
}
