// Stand-in for the taxi company's backend (its HTTP API, the passenger WebSocket and, as a console, the
// drivers' phones and the company's dispatch) and for the outside services that the app calls: Google's
// geocoding, the distance service, the NetPay card gateway and the update document. State lives in memory and
// every answer is computed from what was sent. Card charges are billing: they are declined (unpaid).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.WebSocket;

public class CompanyServer {
    /** NetPay charges (ResourceName Auth or Cash) are declined unless test code sets this to true. */
    public static volatile boolean netPayApproves = false;

    static final double BASE_FARE = 25, FARE_PER_KM = 8, SPEED_KMH = 30;
    static final List<String> ACTIVE = List.of("PENDING", "ASSIGNEDTAXI", "HOLDINGUSER", "INTRANSACTION", "SETAMOUNT");
    static final List<String> PAST = List.of("COMPLETED", "CALIFICATED", "CANCELED", "CANCELED_EMP");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status) {
            super("status " + status);
            this.status = status;
        }
    }

    static final class User {
        String id, email, password, rtaxi, firstName, lastName, phone;
        byte[] photo;
        Double lat, lng;
        final List<JsonObject> cards = new ArrayList<>();
        /** What the passenger sent on the socket for the driver (acks, SMS, Pong, amount resets, payments). */
        final JsonArray messages = new JsonArray();
    }

    static final class Op {
        long id;
        User user;
        String status, comments, executionTime, created, paymentReference, distance, time, timeEstimated, phoneToCall;
        JsonObject from, to, options, device, driver;
        double amount, taxiLat, taxiLng;
        Integer rating, confirmed;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<Long, Op> ops = new LinkedHashMap<>();
    final Map<User, WebSocket> sockets = new HashMap<>();
    final Map<String, byte[]> driverPhotos = new HashMap<>();
    final Map<String, String> netPayCards = new HashMap<>();
    long nextId = 1;
    private HttpServer http;
    private ExecutorService pool;
    private PassengerSocket ws;

    static String setting(String name, String def) {
        return System.getProperty("esetaxi." + name, def);
    }

    /** HTTP on esetaxi.http.port and the WebSocket on esetaxi.ws.port, bound to esetaxi.host (loopback). */
    public static CompanyServer start() {
        CompanyServer s = new CompanyServer();
        String host = setting("host", "127.0.0.1");
        try {
            s.http = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(setting("http.port", "18080"))), 0);
            s.http.createContext("/", s::handle);
            s.http.setExecutor(s.pool = Executors.newCachedThreadPool());
            s.http.start();
            s.ws = new PassengerSocket(s, new InetSocketAddress(host, Integer.parseInt(setting("ws.port", "18081"))));
            s.ws.startAndWait();
        } catch (Exception e) {
            s.stop();
            throw new IllegalStateException("company server stand-in did not start: " + e, e);
        }
        return s;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdown();
        try {
            if (ws != null) ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("company server stand-in: http " + setting("http.port", "18080") + ", ws " + setting("ws.port", "18081"));
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            Map<String, String> p = params(ex, body);
            JsonObject answer;
            if (path.startsWith("/netpay")) {
                netPay(ex, p);
                return;
            } else if (path.equals("/usersApi/getPhoto") || path.equals("/taxiApi/displayDriverLogoByEmail")) {
                byte[] image;
                synchronized (this) {
                    image = path.startsWith("/usersApi") ? user(p).photo : driverPhotos.get(p.get("email"));
                }
                send(ex, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
                return;
            } else if (path.startsWith("/console/")) {
                if (path.equals("/console/DriverPhoto") && !p.containsKey("image")) p.put("image", Base64.getEncoder().encodeToString(body));
                answer = console(path.substring(9), p);
            } else if (path.startsWith("/socket/costCalculator/")) {
                String[] parts = ex.getRequestURI().getRawPath().split("/");
                if (parts.length < 6) throw new Fail(16);
                p.put("token", decode(parts[3]));
                answer = cost(p, decode(parts[4]), decode(parts[5]));
            } else {
                answer = route(path, p);
            }
            if (answer == null) send(ex, 404, "text/plain", ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8));
            else json(ex, answer);
        } catch (Fail f) {
            json(ex, obj("status", f.status));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void json(HttpExchange ex, JsonObject answer) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) ex.getResponseBody().write(data);
        ex.close();
    }

    /** Query string and body merged: a form body, or a JSON object when the content type says json. */
    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        String text = new String(body, StandardCharsets.UTF_8).trim();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
        if (type.startsWith("image/") || type.startsWith("application/octet-stream")) return p;
        if (type.contains("json") && text.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                if (!v.isJsonNull()) p.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } else {
            form(text, p);
        }
        return p;
    }

    private static void form(String raw, Map<String, String> p) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private synchronized JsonObject route(String path, Map<String, String> p) {
        switch (path) {
            case "/usersApi/login": return login(p);
            case "/usersApi/createUserMinimal": return signup(p);
            case "/usersApi/logout": tokens.remove(p.get("token")); return ok();
            case "/usersApi/isAvailable":
                if (blank(p.get("email"))) throw new Fail(108);
                if (users.containsKey(key(p.get("email")))) throw new Fail(109);
                return ok();
            case "/usersApi/forgotPasswordChangePass":
                if (blank(p.get("email"))) throw new Fail(14);
                if (!users.containsKey(key(p.get("email")))) throw new Fail(15);
                return ok();
            case "/usersApi/changePassword": {
                User u = user(p);
                if (!u.password.equals(p.get("current"))) throw new Fail(4);
                if (p.getOrDefault("newPass", "").length() < 5) throw new Fail(3);
                u.password = p.get("newPass");
                return ok();
            }
            case "/usersApi/editSettings": {
                User u = user(p);
                if (blank(p.get("firstName")) || blank(p.get("lastName"))) throw new Fail(5);
                u.firstName = p.get("firstName");
                u.lastName = p.get("lastName");
                if (!blank(p.get("phone"))) u.phone = p.get("phone");
                return ok();
            }
            case "/usersApi/uploadPhoto": {
                User u = user(p);
                if (blank(p.get("image"))) throw new Fail(16);
                u.photo = Base64.getMimeDecoder().decode(p.get("image"));
                return ok();
            }
            case "/taxiApi/getInfoForTransaction": return infoForTransaction(op(p, "id"));
            case "/operationApi/createTrip": return createTrip(p, false);
            case "/operationApi/programmedTrip": return createTrip(p, true);
            case "/operationApi/createTripWithFavorite": return copyTrip(op(p, "id"), p);
            case "/operationApi/calificateTrip": {
                Op o = op(p, "opId");
                o.rating = Integer.valueOf(p.get("rating"));
                if (o.status.equals("COMPLETED")) o.status = "CALIFICATED";
                return ok();
            }
            case "/operationApi/confirmAmount": {
                Op o = op(p, "opId");
                o.confirmed = Integer.valueOf(p.get("confirmed"));
                if (o.confirmed == 1 && o.status.equals("SETAMOUNT")) o.status = "COMPLETED";
                return ok();
            }
            case "/operationApi/getMilles": {
                User u = user(p);
                double km = 0;
                for (Op o : ops.values()) {
                    if (o.user == u && (o.status.equals("COMPLETED") || o.status.equals("CALIFICATED"))) km += tripKm(o);
                }
                return obj("status", 0, "miles", String.format(Locale.ROOT, "%.1f", km * 0.621371));
            }
            case "/tripApi/getOperationHistory": return page(user(p), PAST, intOr(p.get("page"), 1) - 1);
            case "/tripApi/getOperationScheduled": return page(user(p), List.of("PROGRAMMED"), intOr(p.get("page"), 0));
            case "/socket/payment":
                if (p.containsKey("cardData")) return refused();
                return addCard(user(p), p);
            case "/socket/payment/list": return obj("status", 0, "data", cards(user(p)));
            case "/socket/payment/delete": {
                User u = user(p);
                u.cards.removeIf(c -> c.get("id").getAsString().equals(p.get("id")));
                return obj("status", 0, "data", cards(u));
            }
            case "/socket/paymentRecurring":
            case "/socket/recurringDetails": return refused();
            // Only latlng is read. Google's geocoding service also requires a key, refusing
            // requests without one, and honours language and result_type, which are ignored here.
            case "/maps/api/geocode/json": return geocode(p.get("latlng"));
            case "/google": return distanceService(p);
            case "/update":
                return obj("version_code", Integer.parseInt(setting("update.versionCode", "0")),
                        "content", setting("update.content", ""));
            default: return null;
        }
    }

    // ---- users ----

    private JsonObject login(Map<String, String> p) {
        JsonObject req = jsonParam(p, "json");
        User u = req == null ? null : users.get(key(str(req, "email")));
        if (u == null || !u.password.equals(str(req, "password"))) throw new Fail(104);
        String token = newToken(u);
        Streets.Street area = Streets.ALL.get(0);
        double lat = 0, lng = 0;
        for (Streets.Street s : Streets.ALL) {
            lat += s.lat / Streets.ALL.size();
            lng += s.lng / Streets.ALL.size();
        }
        return obj("status", 0, "token", token, "id", u.id, "rtaxiId", u.rtaxi != null ? u.rtaxi : str(req, "rtaxi"), "email", u.email,
                "firstName", u.firstName, "lastName", u.lastName, "phone", u.phone,
                "currency", setting("company.currency", "MXN"), "country", area.country, "country_code", area.countryCode,
                "admin_code", setting("company.adminCode", ""), "useAdminCode", false, "is_cc", false,
                "is_required_zone", false, "lang", setting("company.lang", "es"),
                "time_zone", setting("company.timeZone", "America/Mexico_City"),
                "has_mobile_payment", Boolean.parseBoolean(setting("company.mobilePayment", "false")),
                "had_driver_number", Boolean.parseBoolean(setting("company.driverNumber", "false")),
                "isFareCalculatorActive", Boolean.parseBoolean(setting("company.fareCalculator", "true")),
                "lat", lat, "lng", lng, "companyPhone", setting("company.phone", "555-0100"));
    }

    private JsonObject signup(Map<String, String> p) {
        JsonObject req = jsonParam(p, "json");
        if (req == null || blank(str(req, "email")) || blank(str(req, "password"))) throw new Fail(101);
        if (users.containsKey(key(str(req, "email")))) throw new Fail(109);
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.email = str(req, "email").trim();
        u.password = str(req, "password");
        u.rtaxi = str(req, "rtaxi");
        u.firstName = str(req, "name");
        u.lastName = str(req, "lastName");
        u.phone = str(req, "phone");
        users.put(key(u.email), u);
        return obj("status", 0, "token", newToken(u));
    }

    /** A passenger that signed up earlier (for runs and tests that start logged in). */
    public synchronized void addPassenger(String email, String password) {
        if (users.containsKey(key(email))) return;
        signup(Map.of("json", obj("email", email, "password", password, "name", email.replaceAll("@.*", ""),
                "lastName", "", "phone", "").toString()));
    }

    private String newToken(User u) {
        String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + Long.toHexString(System.nanoTime());
        tokens.put(token, u);
        return token;
    }

    User user(Map<String, String> p) {
        User u = tokens.get(p.get("token"));
        if (u == null) throw new Fail(2);
        return u;
    }

    // ---- operations ----

    private Op op(Map<String, String> p, String idName) {
        User u = user(p);
        Op o = ops.get(longOr(p.get(idName), -1));
        if (o == null) throw new Fail(121);
        if (o.user != u) throw new Fail(125);
        return o;
    }

    private JsonObject createTrip(Map<String, String> p, boolean programmed) {
        User u = user(p);
        JsonObject from = jsonParam(p, "addressFrom");
        if (from == null) throw new Fail(126);
        if (!hasPlace(from)) throw new Fail(9);
        if (programmed && blank(p.get("executionTime"))) throw new Fail(123);
        Op o = newOp(u, programmed ? "PROGRAMMED" : "PENDING");
        o.from = from;
        o.to = jsonParam(p, "addressTo");
        o.options = jsonParam(p, "options");
        o.device = jsonParam(p, "device");
        o.comments = p.getOrDefault("comments", "");
        o.paymentReference = p.get("payment_reference");
        o.executionTime = programmed ? p.get("executionTime") : null;
        o.amount = blank(p.get("amount")) ? 0 : Double.parseDouble(p.get("amount"));
        return obj("status", 0, "opId", String.valueOf(o.id));
    }

    private JsonObject copyTrip(Op src, Map<String, String> p) {
        Op o = newOp(src.user, "PENDING");
        o.from = src.from;
        o.to = src.to;
        o.options = src.options;
        o.device = obj("dev", p.get("dev"), "keyValue", p.get("keyValue"));
        o.comments = src.comments;
        o.amount = hasPlace(src.to) ? fare(tripKm(src)) : 0;
        return obj("status", 0, "opId", String.valueOf(o.id));
    }

    private Op newOp(User u, String status) {
        Op o = new Op();
        o.id = nextId++;
        o.user = u;
        o.status = status;
        o.created = LocalDateTime.now().format(DATE);
        ops.put(o.id, o);
        return o;
    }

    Op current(User u) {
        Op found = null;
        for (Op o : ops.values()) if (o.user == u && ACTIVE.contains(o.status)) found = o;
        return found;
    }

    private JsonObject infoForTransaction(Op o) {
        JsonObject d = o.driver == null ? new JsonObject() : o.driver;
        return obj("status", 0, "state", o.status, "opid", o.id, "taxiLat", o.taxiLat, "taxiLng", o.taxiLng,
                "timeEstimated", o.timeEstimated, "phoneToCall", o.phoneToCall, "email", str(d, "email"),
                "firstName", str(d, "firstName"), "lastName", str(d, "lastName"),
                "driverNumber", str(d, "driverNumber"), "plate", str(d, "plate"));
    }

    /** The operation as the app's onGetOperation reads it. */
    JsonObject operationJson(Op o) {
        return obj("action", "getOperation", "id", o.id, "status", o.status, "comments", o.comments,
                "created_at", o.created, "executionTime", o.executionTime, "placeFrom", place(o.from),
                "placeTo", place(o.to), "driver", o.driver, "estimated_time", o.timeEstimated,
                "phone_to_call", o.phoneToCall, "taxiLat", o.taxiLat, "taxiLng", o.taxiLng, "amount", o.amount,
                "DISTANCE", o.distance, "TIME", o.time, "options", o.options);
    }

    private static JsonObject place(JsonObject a) {
        JsonObject r = a == null ? new JsonObject() : a.deepCopy();
        for (String k : new String[] {"street", "streetNumber", "floor", "appartment"}) {
            if (!r.has(k) || r.get(k).isJsonNull()) r.addProperty(k, "");
        }
        return r;
    }

    /** Ten rows a page, newest first, as HistoryItem reads them. */
    private JsonObject page(User u, List<String> statuses, int page) {
        List<Op> mine = new ArrayList<>();
        for (Op o : ops.values()) if (o.user == u && statuses.contains(o.status)) mine.add(0, o);
        JsonArray rows = new JsonArray();
        for (int i = Math.max(0, page * 10); i < Math.min(mine.size(), page * 10 + 10); i++) {
            Op o = mine.get(i);
            rows.add(obj("id", o.id, "status", o.status, "placeFrom", historyPlace(o.from), "placeTo", historyPlace(o.to),
                    "createdDate", o.created, "executionTime", o.executionTime, "amount", o.amount,
                    "user", obj("firstName", u.firstName, "lastName", u.lastName, "isCC", false)));
        }
        return obj("status", 0, "rows", rows);
    }

    private static JsonObject historyPlace(JsonObject a) {
        JsonObject r = place(a);
        return obj("street", str(r, "street"), "streetNumber", str(r, "streetNumber"),
                "lat", hasPlace(a) ? num(a, "lat") : 0, "lng", hasPlace(a) ? num(a, "lng") : 0);
    }

    /** A destination that was never chosen comes with lat and lng 0. */
    static boolean hasPlace(JsonObject a) {
        double lat = num(a, "lat"), lng = num(a, "lng");
        return !Double.isNaN(lat) && !Double.isNaN(lng) && (lat != 0 || lng != 0);
    }

    static double tripKm(Op o) {
        if (!hasPlace(o.from) || !hasPlace(o.to)) return 0;
        return Streets.distanceKm(num(o.from, "lat"), num(o.from, "lng"), num(o.to, "lat"), num(o.to, "lng"));
    }

    static double fare(double km) {
        return Math.round((BASE_FARE + FARE_PER_KM * km) * 100) / 100.0;
    }

    static int minutes(double km) {
        return (int) Math.max(1, Math.ceil(km / SPEED_KMH * 60));
    }

    // ---- maps, distance, fares ----

    private synchronized JsonObject cost(Map<String, String> p, String from, String to) {
        user(p);
        double[] a = latLng(from), b = latLng(to);
        if (a == null || b == null) throw new Fail(16);
        double km = Streets.distanceKm(a[0], a[1], b[0], b[1]);
        return obj("status", 0, "cost", fare(km), "distance", km);
    }

    private static JsonObject geocode(String latlng) {
        double[] at = latLng(latlng);
        if (at == null) return obj("status", "INVALID_REQUEST", "results", new JsonArray());
        JsonArray results = new JsonArray();
        for (Streets.Street s : Streets.nearest(at[0], at[1], 1)) {
            JsonArray parts = new JsonArray();
            parts.add(component(s.number, s.number, "street_number"));
            parts.add(component(s.street, s.street, "route"));
            parts.add(component(s.locality, s.locality, "sublocality", "political"));
            parts.add(component(s.adminArea, s.adminArea, "administrative_area_level_1", "political"));
            parts.add(component(s.country, s.countryCode, "country", "political"));
            parts.add(component(s.postalCode, s.postalCode, "postal_code"));
            // Each result lacks the place_id, and the geometry lacks the location_type and
            // viewport, that Google's geocoding results carry.
            results.add(obj("address_components", parts,
                    "formatted_address", s.street + " " + s.number + ", " + s.locality + ", " + s.adminArea + ", " + s.country,
                    "geometry", obj("location", obj("lat", s.lat, "lng", s.lng)), "types", strings("street_address")));
        }
        return obj("status", results.size() == 0 ? "ZERO_RESULTS" : "OK", "results", results);
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        return obj("long_name", longName, "short_name", shortName, "types", strings(types));
    }

    private static JsonObject distanceService(Map<String, String> p) {
        double[] a = latLng(p.get("origins")), b = latLng(p.get("destinations"));
        if (!"distance".equals(p.get("service")) || a == null || b == null) {
            return obj("status", "INVALID_REQUEST", "rows", new JsonArray());
        }
        double km = Streets.distanceKm(a[0], a[1], b[0], b[1]);
        int min = minutes(km);
        JsonObject element = obj("status", "OK",
                "distance", obj("text", String.format(Locale.ROOT, "%.1f km", km), "value", Math.round(km * 1000)),
                "duration", obj("text", min + " min", "value", min * 60));
        JsonArray elements = new JsonArray();
        elements.add(element);
        JsonArray rows = new JsonArray();
        rows.add(obj("elements", elements));
        return obj("status", "OK", "origin_addresses", strings(p.get("origins")),
                "destination_addresses", strings(p.get("destinations")), "rows", rows);
    }

    // ---- cards and payments ----

    private JsonObject addCard(User u, Map<String, String> p) {
        if (blank(p.get("card_token")) || blank(p.get("card_number"))) throw new Fail(16);
        long id = nextId++;
        u.cards.add(obj("id", id, "card_token", p.get("card_token"), "card_type", p.get("card_type"),
                "card_number", p.get("card_number"), "card_holder", p.get("card_holder")));
        return obj("status", 0, "id", id);
    }

    private static JsonArray cards(User u) {
        JsonArray a = new JsonArray();
        u.cards.forEach(a::add);
        return a;
    }

    private static JsonObject refused() {
        return obj("status", 0, "resultCode", "Refused", "refusalReason", "card charges are not taken here");
    }

    /** NetPay answers in response headers, whose names the app reads case-sensitively. */
    private void netPay(HttpExchange ex, Map<String, String> p) throws IOException {
        String resource = p.getOrDefault("ResourceName", ""), number = p.getOrDefault("CardNumber", "");
        Map<String, String> h = new LinkedHashMap<>();
        int code;
        synchronized (this) {
            if (resource.equals("CustomerRegistration")) {
                code = !luhn(number) ? 6 : expired(p.get("ExpDate")) ? 54 : p.getOrDefault("CVV2", "").length() < 3 ? 12 : 0;
                if (code == 0) {
                    String token = "tok" + sha(number + "|" + p.get("ExpDate")).substring(0, 24);
                    netPayCards.put(token, number);
                    h.put("CardToken", token);
                } else {
                    h.put("CardToken", "");
                }
            } else if (resource.equals("Auth") || resource.equals("Cash")) {
                double total = Double.parseDouble(p.getOrDefault("Total", "0").replace(",", "."));
                code = total <= 0 ? 13 : resource.equals("Auth") && !netPayCards.containsKey(p.get("CardToken")) ? 6
                        : netPayApproves ? 0 : 5;
                String order = String.valueOf(nextId++);
                h.put("OrderId", order);
                h.put("AuthCode", code == 0 ? sha(order + p.get("CardToken")).substring(0, 6) : "");
            } else {
                code = 12;
            }
        }
        h.put("ResponseCode", String.valueOf(code));
        h.put("ResponseMsg", code == 0 ? "Approved" : "Declined");
        // The JDK server writes header names in its own case ("Responsecode"), so the gateway's lines go out as
        // further lines of one header's value, which it writes as they are.
        StringBuilder lines = new StringBuilder("NetPay");
        h.forEach((k, v) -> lines.append("\r\n").append(k).append(": ").append(v));
        List<String> value = new ArrayList<>(List.of("stand-in"));
        ex.getResponseHeaders().put("X-Gateway", value);
        value.set(0, lines.toString());
        send(ex, 200, "text/plain", new byte[0]);
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private static boolean expired(String mmYy) {
        if (mmYy == null || !mmYy.matches("\\d{2}/\\d{2}")) return true;
        int month = Integer.parseInt(mmYy.substring(0, 2));
        return month < 1 || month > 12 || YearMonth.of(2000 + Integer.parseInt(mmYy.substring(3)), month).isBefore(YearMonth.now());
    }

    private static String sha(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- WebSocket /passenger and the driver console ----

    synchronized User socketUser(Map<String, String> q) {
        User u = tokens.get(q.get("token"));
        return u != null ? u : q.get("email") == null ? null : users.get(key(q.get("email")));
    }

    synchronized boolean push(User u, JsonObject message) {
        WebSocket c = u == null ? null : sockets.get(u);
        if (c == null || !c.isOpen()) return false;
        c.send(message.toString());
        return true;
    }

    /** A server message about an operation; the app acknowledges it with message_id. */
    JsonObject message(String action, Op o, Object... more) {
        JsonObject m = obj("action", action, "opid", o.id, "message_need_confirmation", true,
                "message_id", String.valueOf(nextId++));
        JsonObject extra = obj(more);
        extra.entrySet().forEach(e -> m.add(e.getKey(), e.getValue()));
        return m;
    }

    synchronized void fromPassenger(User u, JsonObject m) {
        String action = str(m, "action");
        Op o = ops.get((long) num(m, "opid"));
        if (o != null && o.user != u) o = null;
        switch (action) {
            case "passenger/Ping":
                u.lat = num(m, "lat");
                u.lng = num(m, "lng");
                return;
            case "getOperation":
                Op cur = current(u);
                if (cur != null) push(u, operationJson(cur));
                return;
            default:
                u.messages.add(m);
        }
        if (o == null) return;
        switch (action) {
            case "passenger/CancelTrip":
                o.status = "CANCELED";
                push(u, message(action, o));
                break;
            case "passenger/InTransactionTrip":
                o.status = "INTRANSACTION";
                push(u, message("company/InTransactionTrip", o));
                break;
            case "passenger/FinishTrip":
                o.status = "COMPLETED";
                push(u, message("company/FinishTrip", o));
                break;
            case "ResetAmount":
                if (o.status.equals("SETAMOUNT")) o.status = "INTRANSACTION";
                break;
            case "CreditCardPaymentCompleted":
                if (ACTIVE.contains(o.status)) o.status = "COMPLETED";
                push(u, message(action, o, "amount", num(m, "amount"), "orderId", str(m, "orderId"),
                        "paymentMethod", str(m, "paymentMethod")));
                break;
            default:
        }
    }

    /**
     * The driver console: commands that the drivers' phones and the company's dispatch would send. Each one updates
     * the stored operation and pushes the message to the passenger's socket ("delivered" says whether it got there).
     */
    public synchronized JsonObject console(String command, Map<String, String> p) {
        if (command.equals("DriverPhoto")) {
            if (blank(p.get("email")) || blank(p.get("image"))) throw new Fail(16);
            driverPhotos.put(p.get("email"), Base64.getMimeDecoder().decode(p.get("image")));
            return obj("status", 0);
        }
        if (command.equals("State") && p.get("opid") == null) {
            JsonArray all = new JsonArray();
            for (Op o : ops.values()) all.add(obj("opid", o.id, "email", o.user.email, "status", o.status));
            return obj("status", 0, "operations", all);
        }
        Op o = ops.get(longOr(p.get("opid"), -1));
        if (o == null) throw new Fail(121);
        JsonObject d = o.driver == null ? new JsonObject() : o.driver;
        String driverNumber = p.getOrDefault("driverNumber", d.has("driverNumber") ? str(d, "driverNumber") : "1");
        JsonObject m;
        switch (command) {
            case "State":
                return obj("status", 0, "operation", operationJson(o), "passengerMessages", o.user.messages,
                        "passengerLat", o.user.lat, "passengerLng", o.user.lng, "rating", o.rating, "confirmed", o.confirmed,
                        "connected", sockets.containsKey(o.user));
            case "AcceptTrip": {
                o.taxiLat = doubleOr(p.get("taxiLat"), num(o.from, "lat"));
                o.taxiLng = doubleOr(p.get("taxiLng"), num(o.from, "lng"));
                o.timeEstimated = p.getOrDefault("timeEstimated",
                        minutes(Streets.distanceKm(o.taxiLat, o.taxiLng, num(o.from, "lat"), num(o.from, "lng"))) + " min");
                o.phoneToCall = p.getOrDefault("phone_to_call", setting("company.phone", "555-0100"));
                o.driver = obj("driverNumber", driverNumber, "firstName", p.getOrDefault("firstName", "Driver"),
                        "lastName", p.getOrDefault("lastName", driverNumber), "plate", p.getOrDefault("plate", ""),
                        "email", p.getOrDefault("email", "driver" + driverNumber + "@drivers.example"),
                        "model", p.getOrDefault("model", ""), "brandCompany", p.getOrDefault("brandCompany", ""));
                o.status = "ASSIGNEDTAXI";
                m = message("driver/AcceptTrip", o, "firstName", str(o.driver, "firstName"),
                        "lastName", str(o.driver, "lastName"), "driverNumber", driverNumber, "plate", str(o.driver, "plate"),
                        "timeEstimated", o.timeEstimated, "taxiLat", o.taxiLat, "taxiLng", o.taxiLng,
                        "email", str(o.driver, "email"), "phone_to_call", o.phoneToCall);
                break;
            }
            case "PullingTrips":
            case "PullInTransaction":
                o.taxiLat = doubleOr(p.get("lat"), o.taxiLat);
                o.taxiLng = doubleOr(p.get("lng"), o.taxiLng);
                m = message("driver/" + command, o, "lat", o.taxiLat, "lng", o.taxiLng, "driverNumber", driverNumber);
                break;
            case "HoldingUser":
                o.status = "HOLDINGUSER";
                m = message("driver/HoldingUser", o);
                break;
            case "RingUser":
                m = message("driver/RingUser", o);
                break;
            case "InTransactionTrip":
                o.status = "INTRANSACTION";
                m = message("driver/InTransactionTrip", o);
                break;
            case "SendSms":
                m = message("driver/SendSms", o, "SMS_code", p.getOrDefault("SMS_code", "OK"));
                break;
            case "SetAmount": {
                double km = tripKm(o);
                o.amount = doubleOr(p.get("amount"), o.amount > 0 ? o.amount : fare(km));
                o.distance = p.getOrDefault("DISTANCE", String.format(Locale.ROOT, "%.1f", km));
                o.time = p.getOrDefault("TIME", minutes(km) + " min");
                o.status = "SETAMOUNT";
                m = message("driver/SetAmount", o, "amount", o.amount, "DISTANCE", o.distance, "TIME", o.time);
                break;
            }
            case "FinishTrip":
                if (!o.status.equals("CALIFICATED")) o.status = "COMPLETED";
                m = message("driver/FinishTrip", o);
                break;
            case "CancelTrip": {
                boolean company = !"driver".equals(p.get("by"));
                o.status = company ? "CANCELED_EMP" : "CANCELED";
                m = message((company ? "company" : "driver") + "/CancelTrip", o);
                break;
            }
            case "ResendTrip":
                o.status = "PENDING";
                o.driver = null;
                m = message("company/ResendTrip", o);
                break;
            case "Pong":
                m = obj("action", "Pong");
                break;
            default:
                throw new Fail(404);
        }
        return obj("status", 0, "delivered", push(o.user, m), "sent", m, "operation", operationJson(o));
    }

    // ---- small helpers ----

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonObject ok() {
        return obj("status", 0);
    }

    private static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double num(JsonObject o, String k) {
        try {
            return Double.parseDouble(str(o, k));
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static JsonObject jsonParam(Map<String, String> p, String name) {
        try {
            JsonElement e = JsonParser.parseString(p.getOrDefault(name, ""));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double[] latLng(String s) {
        String[] parts = s == null ? new String[0] : s.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static int intOr(String s, int def) {
        return (int) longOr(s, def);
    }

    private static long longOr(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static double doubleOr(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
