// Stands in for com.telteria.video.base.TelteriaVideoInitializer of the Telteria video base SDK (not served): SDK init and the token store.
package com.telteria.video.base;

import android.content.Context;

import com.telteria.video.base.core.VideoContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TelteriaVideoInitializer {
    private static TelteriaVideoInitializer instance;
    private final List<TokenListener> tokenListeners = new CopyOnWriteArrayList<>();

    /**
     * Keeps the application context, the app id and the token in VideoContext. A repeat call with
     * another token works as setToken.
     */
    public static synchronized void initialize(Context context, String appId, String token) {
        VideoContext.getInstance().setAndroidContext(context.getApplicationContext());
        VideoContext.getInstance().setAppId(appId);
        if (instance == null) {
            instance = new TelteriaVideoInitializer();
        }
        instance.setToken(token);
    }

    /** Null before initialize. */
    public static synchronized TelteriaVideoInitializer getInstance() {
        return instance;
    }

    /** Listeners hear of a token that differs from the one held, on the caller's thread. */
    public void setToken(String token) {
        String old = VideoContext.getInstance().getToken();
        VideoContext.getInstance().setToken(token);
        if (old != null && !old.equals(token)) {
            for (TokenListener listener : tokenListeners) {
                listener.onTokenChanged(token);
            }
        }
    }

    public void addTokenListener(TokenListener listener) {
        tokenListeners.add(listener);
    }

    public interface TokenListener {
        void onTokenChanged(String token);
    }
}
