/*
 * Provides the shared base for the app tests: one server for the whole run, a reset of
 * process-wide app state after each test, and helpers that reach private app state by reflection.
 * The static server is started by the first test class and reused by later ones. The proxy
 * properties send the app's plain HTTP requests to that server's port. After every test,
 * endProcess closes the socket and drains the main looper, stops the reconnect loop, drops the
 * sender instance, clears the shared trip and removes the property overrides, so the next test
 * starts like a new app process.
 */
package com.zenvobex.android.genericpassenger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.PassengerServiceImpl;

import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tavendo.autobahn.WebSocketConnection;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.CompanyServer;
import standin.host.Device;

import static org.robolectric.Shadows.shadowOf;

/** Base of the app tests: the app on the Robolectric device against the company-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by every subclass and every test class in the JVM; assigned once by startServer.
     */
    protected static CompanyServer server;
    /**
     * Counts passengers made by loggedIn; with System.nanoTime it keeps each email distinct on the
     * shared server.
     */
    private static int passengers;
    /**
     * JUnit builds a new instance for each test method, so each test drives its own Device.
     */
    protected final Device device = new Device();

    @BeforeClass
    public static void startServer() {
        // JUnit runs @BeforeClass once per test class, but the static server is still running, so
        // later classes reuse it.
        if (server != null) return;
        // The port defaults to 18080 when the property is unset; the proxy and the payment URL
        // both use it, so both reach the one server.
        String port = System.getProperty("esetaxi.http.port", "18080");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("esetaxi.netpay.url", "http://127.0.0.1:" + port + "/netpay");
        server = CompanyServer.start();
    }

    /** The app's process-wide state goes as it would with its process: socket, reconnect loop, shared trip, company settings. */
    @After
    public void endProcess() throws Exception {
        PassengerMessageHandler.instance().setActivity(null);
        // Closed means its last events are posted to the main looper, which runs them here.
        WebSocketClient client = (WebSocketClient) field(WebSocketConnection.class, "client").get(PassengerMessageHandler.mConnection);
        PassengerMessageHandler.mConnection.disconnect();
        // Polls at most 100 times, 20 ms apart, so it waits about 2 s at most; it skips the wait
        // when there is no client and stops as soon as the client reports closed.
        for (int i = 0; i < 100 && client != null && !client.isClosed(); i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        // Removing callbacks and messages with a null token drops every pending item, so no
        // reconnect from this test fires in the next one; the field is then set to null.
        Field loop = field(PassengerMessageHandler.class, "reconnectHandler");
        Handler handler = (Handler) loop.get(PassengerMessageHandler.instance());
        if (handler != null) handler.removeCallbacksAndMessages(null);
        loop.set(PassengerMessageHandler.instance(), null);
        // The field is static, so the receiver is null; clearing it keeps the next test from
        // reusing this test's sender.
        field(PassengerSocketMessageSender.class, "mInstance").set(null, null);
        Trip.clear();
        // These company settings are overridden as system properties by tests such as
        // AfterTripTest; clearing them removes the overrides.
        for (String setting : new String[]{"mobilePayment", "fareCalculator", "currency", "driverNumber"}) {
            System.clearProperty("esetaxi.company." + setting);
        }
        System.clearProperty("esetaxi.update.versionCode");
        // Tests set this static flag so the server approves payments; resetting it keeps later
        // tests from inheriting approvals.
        CompanyServer.netPayApproves = false;
    }

    /**
     * Finds only fields declared on that exact class, not inherited ones, and opens private ones
     * for reading and writing.
     */
    protected static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @SuppressWarnings("unchecked")
    protected static List<Marker> markers(MapboxMap map) throws Exception {
        return (List<Marker>) field(MapboxMap.class, "markers").get(map);
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A passenger who signed up earlier and whose session is stored on the phone; returns the email. */
    protected static String loggedIn() {
        // For example, the third call in a run gives "passenger3.<nanoTime>@example.com".
        String email = "passenger" + (++passengers) + "." + System.nanoTime() + "@example.com";
        server.addPassenger(email, "secret1");
        PassengerServiceImpl service = PassengerServiceImpl.getInstance(app());
        // Only stores the credentials and the session on the phone; no login request is made here,
        // so a later launch finds a stored session.
        service.setCredentials(new Credentials(email, "secret1", Settings.COMPANY.getRtaxi(app())));
        service.saveSession();
        return email;
    }

    /** Plays the driver or the company through the server's console. */
    protected static JsonObject console(String command, Object... keyValues) {
        // Arguments alternate key and value: console("AcceptTrip", "opid", 12, "driverNumber", 7)
        // sends {opid=12, driverNumber=7}. Values pass through String.valueOf, and an odd count
        // throws at keyValues[i + 1].
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i].toString(), String.valueOf(keyValues[i + 1]));
        return server.console(command, params);
    }
}
