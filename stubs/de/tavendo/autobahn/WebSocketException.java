// Stand-in for the Autobahn|Android WebSocket library: a failed connect.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
