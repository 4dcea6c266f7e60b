// Stand-in for the Autobahn|Android WebSocket library: connection events, delivered on the main thread.
package de.tavendo.autobahn;

public class WebSocketConnectionHandler {
    public void onOpen() {
    }

    public void onTextMessage(String payload) {
    }

    public void onClose(int code, String reason) {
    }
}
