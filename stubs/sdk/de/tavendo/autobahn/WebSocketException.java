// Stand-in for Autobahn Android's WebSocket error (not served); see WebSocketConnection.java.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
