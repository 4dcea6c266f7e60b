// Stand-in for the taxi company's passenger WebSocket (ws://host:port/passenger?id=..&token=..&email=..): it
// identifies the passenger by token (or email) and hands each JSON message to CompanyServer.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Runs a WebSocket server that accepts only /passenger connections whose query resolves to a user
 * through company.socketUser, keeps one socket per user in company.sockets under the company lock,
 * and passes parsed messages that carry an action to company.fromPassenger; startAndWait rethrows
 * any startup error reported through onError.
 */
class PassengerSocket extends WebSocketServer {
    private final CompanyServer company;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    PassengerSocket(CompanyServer company, InetSocketAddress address) {
        super(address);
        this.company = company;
        setReuseAddr(true);
    }

    void startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("WebSocket did not start");
        if (failure != null) throw failure;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        CompanyServer.User user = "/passenger".equals(uri.getPath()) ? company.socketUser(query) : null;
        if (user == null) {
            conn.close(CloseFrame.POLICY_VALIDATION, "unknown passenger");
            return;
        }
        conn.setAttachment(user);
        synchronized (company) {
            company.sockets.put(user, conn);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        CompanyServer.User user = conn.getAttachment();
        synchronized (company) {
            if (user != null && company.sockets.get(user) == conn) company.sockets.remove(user);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        CompanyServer.User user = conn.getAttachment();
        try {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            if (user != null && message.has("action")) company.fromPassenger(user, message);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        } else {
            ex.printStackTrace();
        }
    }
}
