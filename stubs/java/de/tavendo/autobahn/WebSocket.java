// Stands in for de.tavendo.autobahn.WebSocket of the old Autobahn Android WebSocket client (not served): holds the observer interface.
package de.tavendo.autobahn;

public interface WebSocket {

    interface WebSocketConnectionObserver {
        enum WebSocketCloseNotification {
            NORMAL, CANNOT_CONNECT, CONNECTION_LOST
        }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }
}
