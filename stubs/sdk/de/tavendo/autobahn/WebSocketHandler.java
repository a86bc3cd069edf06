// Stand-in for Autobahn Android's WebSocket callbacks (not served); see WebSocketConnection.java.
package de.tavendo.autobahn;

public class WebSocketHandler {

    public void onOpen() {
    }

    public void onTextMessage(String payload) {
    }

    public void onRawTextMessage(byte[] payload) {
    }

    public void onBinaryMessage(byte[] payload) {
    }

    public void onClose(int code, String reason) {
    }
}
