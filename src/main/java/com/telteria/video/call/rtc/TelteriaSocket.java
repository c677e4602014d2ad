/*
 * Keeps one signalling websocket open and reopens it after each close while reconnecting is
 * wanted. connect() registers a network observer, sets shouldConnect and posts an attempt to a
 * private handler thread. There, each attempt checks the two flags and the state, then opens a new
 * WebSocketConnection whose callbacks all reach socketObserver. onOpen starts a timer that sends a
 * rising counter through sendTextMessage, and onClose stops it and posts another attempt one
 * second later. Network changes switch shouldConnect on or off, and text frames go to the
 * TelteriaSocketEvents listener.
 */
package com.telteria.video.call.rtc;

import android.os.Handler;
import android.os.HandlerThread;

import com.telteria.video.base.core.NetworkMonitor;
import com.telteria.video.base.util.LogUtil;
import com.telteria.video.base.util.logging.LogWrapper;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

public class TelteriaSocket {
    private LogWrapper logger = LogUtil.getLogWrapper(TelteriaSocket.class.getSimpleName());
    private int heartbeatCount = 0;
    private static final long heartbeatIntervalMs = 30000;
    private String url = System.getProperty("telteria.signal.url", "wss://signal.example:2500/ws");

    /**
     * A new instance is created by each attempt on the socket thread; it stays null until the
     * first attempt runs, so disconnect and interruptConnByReconnect expect connect to have run
     * first.
     */
    private WebSocketConnection connection;
    private volatile ConnectState connectState = ConnectState.NEW;
    /**
     * Checked when a posted attempt runs, not when it is posted; connect and network-up events set
     * it, while disconnect and a lost network clear it.
     */
    private volatile boolean shouldConnect = false;
    /**
     * While true, every posted attempt returns at once, including the one from connect; an open
     * connection is left as it is.
     */
    private volatile boolean forceDontReconnect = false;
    private Timer heartbeatTimer = new Timer();
    private TelteriaSocketEvents events;

    private Handler socketHandler;
    private final NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
    private NetworkMonitor.Observer networkObserver;

    private WebSocket.WebSocketConnectionObserver socketObserver = new WebSocket.WebSocketConnectionObserver() {
        @Override
        public void onOpen() {
            // Drops attempts still queued on the socket thread, such as those posted by network
            // events, now that a connection is up.
            socketHandler.removeCallbacksAndMessages(null);
            connectState = ConnectState.CONNECTED;
            logger.debug("Websocket connected, onOpen event triggered.");
            startHeartbeat();
            events.onOpen();
        }

        @Override
        public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {
            logger.debug("Websocket onClose event triggered.");
            // The listener is told before the state changes, so it still sees the old state; the
            // retry a second later opens a connection only if shouldConnect is still true.
            events.onClose();
            connectState = ConnectState.DISCONNECTED;
            stopHeartbeat();
            tryConnect(1000);
        }

        @Override
        public void onTextMessage(String payload) {
            events.onMessage(payload);
        }

        @Override
        public void onRawTextMessage(byte[] payload) {

        }

        @Override
        public void onBinaryMessage(byte[] payload) {

        }
    };

    public TelteriaSocket(TelteriaSocketEvents events) {
        this.events = events;
        startSocketThread();
    }

    private void startNetworkMonitoring() {
        if (networkObserver != null) {
            return;
        }
        networkObserver = new NetworkMonitor.Observer() {
            @Override
            public void onConnectionTypeChanged(NetworkMonitor.ConnectionType connectionType) {
                if (logger.logsDebug())
                    logger.info("connection type :" + connectionType + ".");
                // CONNECTION_NONE only blocks future attempts and does not close an open socket;
                // connection types not listed leave the flags unchanged.
                switch (connectionType) {
                    case CONNECTION_NONE:
                        shouldConnect = false;
                        break;
                    case CONNECTION_WIFI:
                    case CONNECTION_2G:
                    case CONNECTION_3G:
                    case CONNECTION_4G:
                    case CONNECTION_ETHERNET:
                        shouldConnect = true;
                        tryConnect(0);
                        break;
                    default:
                        break;
                }
            }
        };
        networkMonitor.addObserver(networkObserver);
    }

    private void stopNetworkMonitoring() {
        networkMonitor.removeObserver(networkObserver);
        networkObserver = null;
    }

    private void startSocketThread() {
        HandlerThread socketThread = new HandlerThread("rtcclient-socket-thread");
        socketThread.setDaemon(true);
        socketThread.start();
        socketHandler = new Handler(socketThread.getLooper());
    }

    public synchronized void connect() {
        startNetworkMonitoring();
        shouldConnect = true;
        tryConnect(0);
    }

    /**
     * The state becomes CONNECTING before the open call, so when connect() and a network event
     * both post attempts, the later one sees CONNECTING and does nothing.
     */
    public synchronized void tryConnect(long delayMs) {
        socketHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!shouldConnect || forceDontReconnect) {
                    return;
                }
                if (connectState == ConnectState.NEW || connectState == ConnectState.DISCONNECTED) {
                    logger.info("tryConnect invoked.");
                    connectState = ConnectState.CONNECTING;
                    openConnection();
                }
            }
        }, delayMs);
    }

    private void openConnection() {
        connection = new WebSocketConnection();
        try {
            logger.debug("Start to connect websocket. %s", url);
            connection.connect(new URI(url), socketObserver);
        } catch (WebSocketException e) {
            logger.error("Create websocket connection failed.", e);
            // No onClose follows an attempt that failed here, so the state is reset for the next
            // one.
            connectState = ConnectState.DISCONNECTED;
        } catch (URISyntaxException e) {
            logger.error("Bad URI. " + url + ".", e);
            // No retry is posted after either failure here; the next attempt comes from connect()
            // or a network event.
            connectState = ConnectState.DISCONNECTED;
        }
    }

    /**
     * shouldConnect is cleared before the socket closes so that the retry posted by onClose
     * returns without reconnecting.
     */
    public void disconnect() {
        stopNetworkMonitoring();
        shouldConnect = false;
        connection.disconnect();
        connectState = ConnectState.DISCONNECTED;
    }

    public void setForceDontReconnect(boolean forceDontReconnect) {
        this.forceDontReconnect = forceDontReconnect;
    }

    /**
     * shouldConnect is left unchanged, so the retry posted by onClose one second after the close
     * connects to reconnectUrl if reconnecting is still allowed.
     */
    public void interruptConnByReconnect(String reconnectUrl) {
        this.url = reconnectUrl;
        connection.disconnect();
    }

    /**
     * Unless the state is CONNECTED, the message is dropped and an error is logged; send errors
     * are logged, not thrown, and the heartbeat Timer thread calls this too.
     */
    public void sendTextMessage(String message) {
        logger.debug("Sending text message : %s.", message);
        if (connectState != ConnectState.CONNECTED) {
            logger.error("Trying to send text message while connectState is " + connectState + ".");
            return;
        }
        try {
            connection.sendTextMessage(message);
        } catch (Exception e) {
            logger.error(e.toString());
        }
    }

    /**
     * Cancels any earlier timer first so only one heartbeat runs; Timer.schedule with a period
     * keeps a fixed delay between runs.
     */
    private void startHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        heartbeatTimer = new Timer();
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                logger.debug("Sending heartbeat message : %s.", heartbeatCount);
                sendTextMessage(String.valueOf(heartbeatCount));
                // The counter rises even when the send was dropped because the socket was not
                // CONNECTED.
                heartbeatCount++;
            }
        }, 0, heartbeatIntervalMs);
    }

    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        heartbeatCount = 0;
    }

    private enum ConnectState {
        NEW,
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }
}
