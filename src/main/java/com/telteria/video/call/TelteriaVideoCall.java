package com.telteria.video.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telteria.video.base.LocalStream;
import com.telteria.video.base.LocalStreamOptions;
import com.telteria.video.base.TelteriaVideoError;
import com.telteria.video.base.TelteriaVideoInitializer;
import com.telteria.video.base.core.TelteriaVideoErrors;
import com.telteria.video.call.rtc.CallingEvents;
import com.telteria.video.call.rtc.RTCClient;

import java.util.List;
import java.util.Map;

import org.webrtc.PeerConnection;

/**
 * TelteriaVideoCall 是 SDK 的入口类。
 * <p>
 * TelteriaVideoCall 使您的应用能够与云端建立连接，并用来发起、管理会话。
 */
public class TelteriaVideoCall {

    /**
     * 单例对象
     */
    private static volatile TelteriaVideoCall instance;

    private RTCClient rtcClient = new RTCClient();

    /**
     * 会话对象
     */
    private Conversation conversation;

    /**
     * TelteriaVideoCall 对象 监听者
     */
    private Listener listener;

    /**
     * Token Error
     */
    private TelteriaVideoError tokenError;

    /**
     * 主线程
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 连接状态，用于 start() stop() 方法
     */
    private volatile boolean connected = false;

    /**
     * rtcClient 回调
     */
    private CallingEvents callingEvents = new CallingEvents() {
        @Override
        public void onCalled(final String cid, String from, final String data,
                             List<PeerConnection.IceServer> iceServers, String preferredVideoCodec, Map<String, String> attributes) {
            // An incoming call is answered busy whenever the held conversation's status is
            // anything but STATUS_CLOSED. Only otherwise is the field replaced, so an ongoing
            // conversation is never overwritten by a new caller.
            if (conversation != null && conversation.getStatus() != Conversation.STATUS_CLOSED) {
                rtcClient.busy(from, cid);
                return;
            }
            final Conversation incoming = Conversation.newPassiveConversation(cid, from, rtcClient, TelteriaVideoCall.this, iceServers, preferredVideoCodec, attributes);
            conversation = incoming;
            if (listener != null) {
                // Listener callbacks are posted to the main looper, so onCalled runs on the UI
                // thread whatever thread delivered the signalling event.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The incoming conversation, even if an outgoing call has replaced the
                        // field since this was posted.
                        listener.onCalled(incoming, data);
                    }
                });
            }
        }

        @Override
        public void onTokenInvalid() {
            postTokenError(TelteriaVideoErrors.TOKEN_INVALID);
        }

        @Override
        public void onTokenExpired() {
            postTokenError(TelteriaVideoErrors.TOKEN_EXPIRED);
        }
    };

    /**
     * Callbacks are set before connect() so events arriving on the first connection have a
     * receiver.
     */
    private TelteriaVideoCall() {
        rtcClient.setCallingEvents(callingEvents);
        rtcClient.connect();
        // Starts true because the constructor has already connected; start() does nothing until
        // stop() is called.
        connected = true;

        TelteriaVideoInitializer.getInstance()
                .addTokenListener(new TelteriaVideoInitializer.TokenListener() {
                    @Override
                    public void onTokenChanged(String token) {
                        handleTokenChanged();
                    }
                });
    }

    /**
     * 获取 TelteriaVideoCall 实例
     *
     * @return TelteriaVideoCall 实例对象
     */
    public static TelteriaVideoCall getInstance() {
        // Double-checked locking: the field is volatile, so other threads see a fully built
        // instance, and the connecting constructor runs once.
        if (instance == null) {
            synchronized (TelteriaVideoCall.class) {
                if (instance == null) {
                    instance = new TelteriaVideoCall();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化 SDK
     *
     * @param context  上下文
     * @param appId    应用Id
     * @param RSAPrivateKey 应用私钥
     * @deprecated
     */
    @Deprecated
    public static void initialize(Context context, String appId, String RSAPrivateKey) {
        TelteriaVideoInitializer.initialize(context, appId, RSAPrivateKey);
    }

    /**
     * @param token token
     * @deprecated
     */
    @Deprecated
    public void setToken(String token) {
        TelteriaVideoInitializer.getInstance().setToken(token);
    }

    private void handleTokenChanged() {
        // A new token drops any pending error, so setListener will not replay a stale one. It also
        // marks the client connected, even after stop(), so a later start() will not call
        // connect().
        tokenError = null;
        rtcClient.notifyTokenChanged();
        connected = true;
    }

    /**
     * 设置一个需要监听的对象。
     *
     * @param listener TelteriaVideoCall的监听器实例。
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        // Replays the single error stored while no listener was set. This happens synchronously on
        // the caller's thread, not via the handler, and the error is then cleared.
        if (tokenError != null && listener != null) {
            listener.onTokenError(tokenError);
            tokenError = null;
        }
    }

    /**
     * 此方法用来创建本地流对象。
     *
     * @param options 本地流的配置。
     * @return 返回创建成功的视频流。
     * @deprecated
     * @see LocalStream#create(LocalStreamOptions)
     */
    @Deprecated
    public LocalStream createLocalStream(LocalStreamOptions options) {
        return LocalStream.create(options);
    }

    /**
     * 拨打。
     *
     * @param uid    被叫UID。
     * @param stream 本地视频流。
     * @param data   透传数据。
     * @return 此次会话对象 {@link Conversation}
     * @deprecated 请使用{@link #call(String uid, LocalStream stream, TelteriaVideoCallOptions options)}替代
     */
    @Deprecated
    public Conversation call(String uid, LocalStream stream, String data) {
        TelteriaVideoCallOptions options = new TelteriaVideoCallOptions.Builder().data(data).build();

        return call(uid, stream, options);
    }

    /**
     * 拨打。
     *
     * @param uid     被叫UID。
     * @param stream  本地视频流。
     * @param options 拨打可选项。
     * @return 此次会话对象 {@link Conversation}
     */
    public Conversation call(String uid, LocalStream stream, TelteriaVideoCallOptions options) {
        // Unlike an incoming call, an outgoing call wins: any conversation whose status is not
        // STATUS_CLOSED is cancelled before being replaced.
        if (conversation != null && conversation.getStatus() != Conversation.STATUS_CLOSED) {
            conversation.cancel();
        }
        conversation = Conversation.newInitiativeConversation(uid, rtcClient, this);
        // Null options fall back to the Builder defaults: empty data and ICE policy ALL.
        conversation.call(stream, options == null ? new TelteriaVideoCallOptions.Builder().build() : options);
        return conversation;
    }

    /**
     * 将客户端从云端断开连接，此时客户端将不能发起会话或者被呼叫。
     */
    public void stop() {
        rtcClient.disconnect();
        connected = false;
    }

    /**
     * 建立云端连接，目的是为了能够让被叫或者服务端收到信息，例如ICE候选以及挂断指令等。
     * 通常不需要手动调用，在执行{@link #stop()}之后有需要可以重新建立连接。
     */
    public void start() {
        // Reconnects only after stop(); repeated calls are no-ops.
        if (!connected) {
            rtcClient.connect();
            connected = true;
        }
    }

    /**
     * With no listener set, only the latest error is kept, and each new error overwrites the
     * previous one.
     */
    void postTokenError(final TelteriaVideoError error) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onTokenError(error);
                }
            });
        } else {
            tokenError = error;
        }
    }

    /**
     * TelteriaVideoCall 对象监听者
     */
    public interface Listener {

        /**
         * 当收到会话请求
         *
         * @param conversation 此次请求对应的会话
         * @param data         透传数据
         */
        void onCalled(Conversation conversation, String data);

        /**
         * Token 错误
         *
         * @param error {@link TelteriaVideoError}
         */
        void onTokenError(TelteriaVideoError error);
    }
}
