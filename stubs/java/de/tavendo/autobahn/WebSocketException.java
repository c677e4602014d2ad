// Stands in for de.tavendo.autobahn.WebSocketException of the old Autobahn Android WebSocket client (not served).
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
