// Stands in for de.tavendo.autobahn.WebSocketConnection of the old Autobahn Android WebSocket client (not served):
// the same calls over OkHttp's WebSocket. Observer callbacks run on the Looper of the thread that called connect
// (directly on OkHttp's thread when it has none); onClose comes once, after disconnect, a close by the server or a
// failed or lost connection.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class WebSocketConnection {
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS).build();

    private okhttp3.WebSocket socket;
    private WebSocket.WebSocketConnectionObserver observer;
    private Handler handler;
    private boolean opened;
    private boolean closed;

    public void connect(URI uri, WebSocket.WebSocketConnectionObserver observer) throws WebSocketException {
        Request request;
        try {
            request = new Request.Builder().url(uri.toString()).build();
        } catch (IllegalArgumentException e) {
            throw new WebSocketException("Unsupported WebSocket URI " + uri + ".");
        }
        this.observer = observer;
        Looper looper = Looper.myLooper();
        handler = looper == null ? null : new Handler(looper);
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(okhttp3.WebSocket webSocket, Response response) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        opened = true;
                        WebSocketConnection.this.observer.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, final String text) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        // Text always arrives decoded here and onRawTextMessage is never called,
                        // whereas Autobahn calls it instead when its options ask for raw text.
                        WebSocketConnection.this.observer.onTextMessage(text);
                    }
                });
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, final ByteString bytes) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        WebSocketConnection.this.observer.onBinaryMessage(bytes.toByteArray());
                    }
                });
            }

            @Override
            public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
                close(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL, reason);
            }

            @Override
            public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
                close(null, String.valueOf(t));
            }
        });
    }

    /** Safe from any thread; dropped once closed. */
    public void sendTextMessage(String payload) {
        socket.send(payload);
    }

    public void disconnect() {
        socket.close(1000, null);
        close(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL, "disconnect");
    }

    /** A null code means a failure: CANNOT_CONNECT before open, CONNECTION_LOST after. */
    private void close(final WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, final String reason) {
        deliver(new Runnable() {
            @Override
            public void run() {
                closed = true;
                observer.onClose(code != null ? code : opened
                        ? WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST
                        : WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT, reason);
            }
        });
    }

    /** Nothing reaches the observer after onClose. */
    private void deliver(final Runnable callback) {
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    callback.run();
                }
            }
        };
        if (handler != null) {
            handler.post(guarded);
        } else {
            synchronized (this) {
                guarded.run();
            }
        }
    }
}
