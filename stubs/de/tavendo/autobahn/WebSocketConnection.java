// Stand-in for the Autobahn|Android WebSocket library: hands the work on to Java-WebSocket, events go to the main thread.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

public class WebSocketConnection {
    private WebSocketClient client;

    /** Throws when a connection is already open or opening. */
    public synchronized void connect(String uri, final WebSocketConnectionHandler handler) throws WebSocketException {
        if (client != null && !client.isClosed()) throw new WebSocketException("already connected");
        final Handler main = new Handler(Looper.getMainLooper());
        try {
            client = new WebSocketClient(new URI(uri)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onOpen();
                        }
                    });
                }

                @Override
                public void onMessage(final String message) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTextMessage(message);
                        }
                    });
                }

                @Override
                public void onClose(final int code, final String reason, boolean remote) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // The code passed on is Java-WebSocket's close code (1000 for a normal
                            // close, 1006 for an abnormal one, and so on). Autobahn's handler
                            // instead receives its own small codes, such as CLOSE_NORMAL or
                            // CLOSE_CONNECTION_LOST.
                            handler.onClose(code, reason);
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    // onClose follows
                }
            };
        } catch (URISyntaxException e) {
            throw new WebSocketException(e.getMessage());
        }
        client.setDaemon(true);
        client.connect();
    }

    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    public void sendTextMessage(String payload) {
        client.send(payload);
    }

    /** Closes with a normal close handshake. */
    public void disconnect() {
        if (client != null) client.close();
    }

    /** Drops the connection at once, without a close handshake. */
    public void forceDisconnect() {
        if (client != null) client.closeConnection(CloseFrame.ABNORMAL_CLOSE, "forced");
    }
}
