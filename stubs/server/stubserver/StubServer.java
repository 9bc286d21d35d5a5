/*
 * Stand-in for the servers the BuBuTrip app talks to, none of which can be reached here:
 * - the app's web servers (blogs, events and event registration, spots, trips, favourites, likes, follows,
 *   members: sign-in, sign-up, profile), which the app calls under many host names (see stubs/hosts);
 * - the push API on port 10080 over https (PushApi) and the events portal /event/server_api/serviceapi.php (PortalApi);
 * - the OpenWeatherMap daily forecast API (api.openweathermap.org /data/2.5/forecast/daily);
 * - dummyimage.com and every picture the data names: a small blank PNG.
 * It listens on 127.0.0.1 ports 80 (http), 443 and 10080 (https, certificate in stubs/keystore.p12), routes by
 * path whatever the host name, and answers from the state it loads from data.json at start and keeps in memory.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    private static final String STARTED_KEY = "stubserver.started";
    /** The address it listens on: the one stubs/hosts names (a run with its own hosts file may name another). */
    private static final String ADDRESS = System.getProperty("stubserver.address", "127.0.0.1");
    private static final String STATE_PATH = "/__stubserver/state";
    private static final String PASSWORD = "bubutrip";
    private static final int PAGE_SIZE = 5;
    private static final String LOGIN_FIRST = "請先登入會員";

    private static JsonObject data;
    private static byte[] png;

    private StubServer() {
    }

    /** Starts the stand-in once per JVM (a second call, also from another class loader, does nothing). */
    public static synchronized void start() {
        if (System.getProperty(STARTED_KEY) != null) {
            return;
        }
        try {
            System.setProperty("java.awt.headless", "true");
            data = loadData();
            png = blankPng();
            ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            HttpHandler router = new Router();

            HttpServer http = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 50);
            http.createContext("/", router);
            http.setExecutor(pool);

            SSLContext ssl = sslContext();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", router);
            https.setExecutor(pool);

            HttpsServer push = HttpsServer.create(new InetSocketAddress(ADDRESS, 10080), 50);
            push.setHttpsConfigurator(new HttpsConfigurator(ssl));
            push.createContext("/", new PushApi(data.getAsJsonObject("push")));
            push.setExecutor(pool);

            http.start();
            https.start();
            push.start();
            System.setProperty(STARTED_KEY, "true");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
    }

    /**
     * The live state (members, spots, trips, favs, likes, registrations, feedback, deleted_trips, weather, push...).
     * Read from a class loader other than the one that started the server (another Robolectric sandbox), it is a
     * snapshot fetched from the running server.
     */
    public static JsonObject data() {
        if (data != null) {
            return data;
        }
        if (System.getProperty(STARTED_KEY) == null) {
            throw new IllegalStateException("StubServer.start() was not called");
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + ADDRESS + STATE_PATH)
                    .openConnection(Proxy.NO_PROXY);
            try (Reader reader = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The member with this mail, or null. */
    public static JsonObject member(String mail) {
        for (JsonElement e : data().getAsJsonArray("members")) {
            if (str(e.getAsJsonObject(), "mail").equalsIgnoreCase(mail)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Likes of a spot or trip ("spots" / "trips"). */
    public static int countLikes(String kind, String id) {
        return count(data(), "likes", kind, id);
    }

    /** Favourites of a spot or trip ("spots" / "trips"), or followers of a member ("users"). */
    public static int countFavs(String kind, String id) {
        return count(data(), "favs", kind, id);
    }

    /** Spot problem reports: {member, spot_id, category, comments}. */
    public static JsonArray feedback() {
        return data().getAsJsonArray("feedback");
    }

    /** Ids of the trips deleted through trips/delete. */
    public static JsonArray deletedTrips() {
        return data().getAsJsonArray("deleted_trips");
    }

    // ------------------------------------------------------------------ start up

    private static JsonObject loadData() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/data.json");
        if (in == null) {
            in = new FileInputStream(new File("stubs/server/data.json"));
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File("stubs/keystore.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static byte[] blankPng() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xcc, 0xcc, 0xcc));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Answer {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        String location;

        static Answer json(JsonObject o) {
            Answer a = new Answer();
            a.body = o.toString().getBytes(StandardCharsets.UTF_8);
            return a;
        }

        static Answer html(String title, String body) {
            Answer a = new Answer();
            a.type = "text/html; charset=utf-8";
            a.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head>"
                    + "<body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
            return a;
        }

        static Answer redirect(String location) {
            Answer a = new Answer();
            a.status = 302;
            a.location = location;
            a.type = "text/html; charset=utf-8";
            a.body = new byte[0];
            return a;
        }
    }

    private static final class Router implements HttpHandler {
        private final HttpHandler portal = new PortalApi();

        @Override
        public void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/event/")) {
                portal.handle(ex);
                return;
            }
            Answer answer;
            try {
                Map<String, String> p = params(ex);
                synchronized (StubServer.class) {
                    answer = route(path, p);
                }
            } catch (Exception e) {
                answer = Answer.json(fail("伺服器錯誤：" + e));
                answer.status = 500;
            }
            ex.getResponseHeaders().set("Content-Type", answer.type);
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            if (answer.location != null) {
                ex.getResponseHeaders().set("Location", answer.location);
            }
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(answer.status, head || answer.body.length == 0 ? -1 : answer.body.length);
            if (!head && answer.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(answer.body);
                }
            }
            ex.close();
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (type == null || !type.toLowerCase(Locale.ROOT).contains("json"))) {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    /** Adds the parameters of a query string or x-www-form-urlencoded body (UTF-8) to p. */
    static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (pair.isEmpty() || i == 0) {
                continue;
            }
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern PICTURE = Pattern.compile("(?i).*\\.(jpe?g|png|gif)(&.*)?$");
    private static final Pattern CONTENT = Pattern.compile("^/(blogs|events)/(content|record)/?([^/]*)/?$");
    private static final Pattern SHARE = Pattern.compile("^/share/(spot|trip|blog|event)/([^/]+)/?$");

    private static Answer route(String path, Map<String, String> p) {
        if (PICTURE.matcher(path).matches() || path.startsWith("/300x300/")) {
            Answer a = new Answer();
            a.type = "image/png";
            a.body = png;
            return a;
        }
        Matcher m = CONTENT.matcher(path);
        if (m.matches()) {
            String id = m.group(3).isEmpty() ? opt(p, "id") : m.group(3);
            if (m.group(1).equals("blogs")) {
                return blogPage(id);
            }
            return m.group(2).equals("content") ? eventPage(id, p) : recordPage(id);
        }
        m = SHARE.matcher(path);
        if (m.matches()) {
            return sharePage(m.group(1), m.group(2));
        }
        if (path.equals(STATE_PATH)) {
            return Answer.json(data);
        }
        String route = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        switch (route) {
            case "/blogs":
                return Answer.json(p.containsKey("id") ? blogDetail(p) : blogList(p));
            case "/events":
                return Answer.json(p.containsKey("id") ? eventDetail(p) : eventList(p));
            case "/events/regform":
                return regForm(p);
            case "/events/regform/submit":
                return regSubmit(p);
            case "/events/reg-history":
                return Answer.json(regHistory(p));
            case "/spots":
                return Answer.json(p.containsKey("id") ? spotDetail(p) : spotList(p));
            case "/trips":
                return Answer.json(p.containsKey("id") ? tripDetail(p) : tripList(p));
            case "/trips/delete":
                return Answer.json(tripDelete(p));
            case "/favs/spots":
                return Answer.json(favs(p, "spots"));
            case "/favs/trips":
                return Answer.json(favs(p, "trips"));
            case "/favs/my-trips":
                return Answer.json(myTrips(p));
            case "/favs/users":
                return Answer.json(favUsers(p));
            case "/users":
                return Answer.json(memberSearch(p));
            case "/api/like":
                return Answer.json(mark(p, "likes", true));
            case "/api/unlike":
                return Answer.json(mark(p, "likes", false));
            case "/api/fav":
                return Answer.json(mark(p, "favs", true));
            case "/api/unfav":
                return Answer.json(mark(p, "favs", false));
            case "/api/spot-feedback":
                return Answer.json(spotFeedback(p));
            case "/login/sign-in":
                return Answer.json(signIn(p));
            case "/login/sign-up":
                return Answer.json(signUp(p));
            case "/login/edit-profile":
                return Answer.json(editProfile(p));
            case "/login/edit-profile-submit":
                return Answer.json(editProfileSubmit(p));
            case "/data/2.5/forecast/daily":
                return Answer.json(weather(p));
            default:
                Answer a = Answer.json(fail("查無此頁面"));
                a.status = 404;
                return a;
        }
    }

    // ------------------------------------------------------------------ blogs and events

    private static JsonObject blogList(Map<String, String> p) {
        String blogger = opt(p, "blogger");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject b : objects("blogs")) {
            if (blogger.isEmpty() || blogger.equals(str(b, "blogger"))) {
                items.add(blogItem(b));
            }
        }
        return page(items, p);
    }

    private static JsonObject blogItem(JsonObject b) {
        JsonObject author = byId("members", str(b, "blogger"));
        JsonObject o = new JsonObject();
        o.addProperty("id", str(b, "id"));
        o.addProperty("name", str(b, "name"));
        o.addProperty("pic", str(b, "pic"));
        o.addProperty("blog_date", str(b, "blog_date"));
        o.addProperty("blogger_name", author == null ? "" : str(author, "name"));
        o.addProperty("blogger_pic_url", author == null ? "" : picUrl(author));
        o.add("user", userRef(author));
        return o;
    }

    private static JsonObject blogDetail(Map<String, String> p) {
        JsonObject b = byId("blogs", opt(p, "id"));
        if (b == null) {
            return fail("查無此文章");
        }
        JsonObject o = blogItem(b);
        o.addProperty("user_id", str(b, "blogger"));
        o.addProperty("content_url", str(b, "content_url"));
        o.addProperty("canon_url", str(b, "canon_url"));
        return ok(o);
    }

    private static JsonObject eventList(Map<String, String> p) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject e : objects("events")) {
            items.add(eventItem(e));
        }
        return page(items, p);
    }

    private static JsonObject eventItem(JsonObject e) {
        JsonObject o = new JsonObject();
        for (String k : new String[] {"id", "name", "pic", "date_start", "due_date", "place"}) {
            o.addProperty(k, str(e, k));
        }
        o.addProperty("fee", str(e, "fee"));
        return o;
    }

    private static JsonObject eventDetail(Map<String, String> p) {
        JsonObject e = byId("events", opt(p, "id"));
        if (e == null) {
            return fail("查無此活動");
        }
        JsonObject o = eventItem(e);
        o.addProperty("src_url", str(e, "src_url"));
        o.addProperty("content_url", str(e, "content_url"));
        return ok(o);
    }

    private static Answer blogPage(String id) {
        JsonObject b = byId("blogs", id);
        if (b == null) {
            return Answer.html("BuBuTrip", "<p>查無此文章</p>");
        }
        JsonObject author = byId("members", str(b, "blogger"));
        return Answer.html(str(b, "name"), "<h1>" + esc(str(b, "name")) + "</h1>"
                + "<p>" + esc(author == null ? "" : str(author, "name")) + "　" + esc(str(b, "blog_date")) + "</p>"
                + "<img src=\"" + esc(str(b, "pic")) + "\" width=\"100%\">"
                + "<p>週末帶著孩子出門走走，這次的行程輕鬆不趕路，大人小孩都玩得很開心。</p>"
                + "<p>園區設有哺乳室與推車租借，建議提早出發避開人潮。</p>");
    }

    private static Answer eventPage(String id, Map<String, String> p) {
        JsonObject e = byId("events", id);
        if (e == null) {
            return Answer.html("BuBuTrip", "<p>查無此活動</p>");
        }
        JsonObject member = memberByToken(p);
        return Answer.html(str(e, "name"), "<h1>" + esc(str(e, "name")) + "</h1>"
                + "<img src=\"" + esc(str(e, "pic")) + "\" width=\"100%\">"
                + "<p>活動日期：" + esc(str(e, "date_start")) + "</p>"
                + "<p>活動地點：" + esc(str(e, "place")) + "</p>"
                + "<p>報名費用：" + esc(str(e, "fee")) + "元</p>"
                + "<p>報名截止：" + esc(str(e, "due_date").isEmpty() ? "無" : str(e, "due_date")) + "</p>"
                + (member == null ? "" : "<p>" + esc(str(member, "name")) + " 您好</p>")
                + "<p><a href=\"bubutrip://events/regform?event_id=" + esc(str(e, "id")) + "\">我要報名</a></p>");
    }

    private static Answer regForm(Map<String, String> p) {
        String id = p.containsKey("event_id") ? opt(p, "event_id") : opt(p, "id");
        JsonObject e = byId("events", id);
        if (e == null) {
            return Answer.html("活動報名", "<p>查無此活動</p>");
        }
        JsonObject member = memberByToken(p);
        if (member == null) {
            return Answer.html("活動報名", "<h1>" + esc(str(e, "name")) + "</h1><p>" + LOGIN_FIRST + "</p>"
                    + "<p><a href=\"bubutrip://events/regform?success=0\">返回</a></p>");
        }
        return Answer.html("活動報名", "<h1>" + esc(str(e, "name")) + "</h1>"
                + "<p>活動日期：" + esc(str(e, "date_start")) + "　每人" + esc(str(e, "fee")) + "元</p>"
                + "<form method=\"post\" action=\"/events/regform/submit/\">"
                + "<input type=\"hidden\" name=\"event_id\" value=\"" + esc(str(e, "id")) + "\">"
                + "<input type=\"hidden\" name=\"bbtoken\" value=\"" + esc(str(member, "token")) + "\">"
                + "<p>報名人：" + esc(str(member, "name")) + "</p>"
                + "<p>聯絡電話：<input type=\"tel\" name=\"mobile\" value=\"" + esc(str(member, "mobile")) + "\"></p>"
                + "<p>參加人數：<select name=\"count\"><option>1</option><option selected>2</option>"
                + "<option>3</option><option>4</option></select></p>"
                + "<p><input type=\"submit\" value=\"送出報名\"></p></form>");
    }

    /** The form's result: records the registration and sends the page to bubutrip://events/regform?success=1 (or 0). */
    private static Answer regSubmit(Map<String, String> p) {
        JsonObject member = memberByToken(p);
        JsonObject e = byId("events", opt(p, "event_id"));
        if (member == null || e == null) {
            return Answer.redirect("bubutrip://events/regform?success=0");
        }
        int count = Math.max(1, num(opt(p, "count"), 1));
        JsonObject r = new JsonObject();
        r.addProperty("id", nextId("registrations"));
        r.addProperty("member", str(member, "id"));
        r.addProperty("event", str(e, "id"));
        r.addProperty("state", "active");
        r.addProperty("fee_total", String.valueOf(num(str(e, "fee"), 0) * count));
        r.addProperty("due_date", str(e, "due_date"));
        r.addProperty("count", count);
        r.addProperty("mobile", opt(p, "mobile"));
        data.getAsJsonArray("registrations").add(r);
        return Answer.redirect("bubutrip://events/regform?success=1");
    }

    private static JsonObject regHistory(Map<String, String> p) {
        JsonObject member = memberByToken(p);
        if (member == null) {
            return failList(LOGIN_FIRST);
        }
        String state = opt(p, "state");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject r : objects("registrations")) {
            String s = str(r, "state");
            boolean match = state.isEmpty()
                    || (state.equals("pending") && s.matches("active[1-4]?"))
                    || state.equals(s);
            if (!match || !str(r, "member").equals(str(member, "id"))) {
                continue;
            }
            JsonObject e = byId("events", str(r, "event"));
            JsonObject o = new JsonObject();
            o.addProperty("id", str(r, "id"));
            o.addProperty("event_id", str(r, "event"));
            o.addProperty("event_name", e == null ? "" : str(e, "name"));
            o.addProperty("state", s);
            o.addProperty("date_start", e == null ? "" : str(e, "date_start"));
            o.addProperty("due_date", str(r, "due_date"));
            o.addProperty("fee_total", str(r, "fee_total"));
            o.addProperty("record_url", "https://www.tripclub.example/events/record/?id=" + str(r, "id"));
            items.add(o);
        }
        return page(items, p);
    }

    private static Answer recordPage(String id) {
        JsonObject r = byId("registrations", id);
        if (r == null) {
            return Answer.html("報名紀錄", "<p>查無此報名紀錄</p>");
        }
        JsonObject e = byId("events", str(r, "event"));
        return Answer.html("報名紀錄", "<h1>" + esc(e == null ? "" : str(e, "name")) + "</h1>"
                + "<p>報名編號：" + esc(str(r, "id")) + "</p>"
                + "<p>狀態：" + esc(str(r, "state")) + "</p>"
                + "<p>費用：" + esc(str(r, "fee_total")) + "元</p>");
    }

    private static Answer sharePage(String kind, String id) {
        JsonObject o = byId(kind + "s", id);
        String name = o == null ? "BuBuTrip" : str(o, "name");
        return Answer.html(name, "<h1>" + esc(name) + "</h1><p>BuBuTrip 親子旅遊</p>");
    }

    // ------------------------------------------------------------------ spots

    private static JsonObject spotList(Map<String, String> p) {
        JsonObject me = memberByToken(p);
        Set<String> types = new HashSet<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().matches("type\\[\\d+\\]")) {
                types.add(e.getValue().trim());
            }
        }
        int area = num(opt(p, "area"), 0);
        boolean near = !opt(p, "lat").isEmpty() && !opt(p, "lng").isEmpty();
        double lat = near ? dbl(opt(p, "lat")) : 0;
        double lng = near ? dbl(opt(p, "lng")) : 0;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : objects("spots")) {
            if (!types.isEmpty() && !types.contains(str(s, "type"))) {
                continue;
            }
            if (area > 0 && num(str(s, "area_no"), 0) != area) {
                continue;
            }
            if (near && km(lat, lng, dbl(str(s, "lat")), dbl(str(s, "lng"))) > 30) {
                continue;
            }
            found.add(s);
        }
        if (near) {
            found.sort(Comparator.comparingDouble(s -> km(lat, lng, dbl(str(s, "lat")), dbl(str(s, "lng")))));
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject s : found) {
            items.add(spotItem(s, me));
        }
        return page(items, p);
    }

    private static JsonObject spotItem(JsonObject s, JsonObject me) {
        String id = str(s, "id");
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", str(s, "name"));
        o.addProperty("pic", firstPic(s));
        o.addProperty("area_no", str(s, "area_no"));
        o.addProperty("type", s.get("type").getAsInt());
        o.add("tags", s.get("tags").deepCopy());
        o.addProperty("count_likes", String.valueOf(count(data, "likes", "spots", id)));
        o.addProperty("count_favs", String.valueOf(count(data, "favs", "spots", id)));
        o.addProperty("is_liked", has(me, "likes", "spots", id) ? 1 : 0);
        o.addProperty("is_fav", has(me, "favs", "spots", id) ? 1 : 0);
        o.addProperty("canon_url", str(s, "canon_url"));
        o.addProperty("lat", str(s, "lat"));
        o.addProperty("lng", str(s, "lng"));
        return o;
    }

    private static JsonObject spotDetail(Map<String, String> p) {
        JsonObject s = byId("spots", opt(p, "id"));
        if (s == null) {
            return fail("查無此景點");
        }
        JsonObject me = memberByToken(p);
        String id = str(s, "id");
        JsonObject o = new JsonObject();
        for (String k : new String[] {"id", "name", "area_no", "description", "tip", "tel", "address", "lat", "lng",
                "fees", "openhours", "age_min", "stay_mins", "canon_url"}) {
            o.addProperty(k, str(s, k));
        }
        o.addProperty("type", s.get("type").getAsInt());
        o.addProperty("pic", firstPic(s));
        o.add("pics", s.get("pics").deepCopy());
        o.add("tags", s.get("tags").deepCopy());
        o.addProperty("count_likes", String.valueOf(count(data, "likes", "spots", id)));
        o.addProperty("count_favs", String.valueOf(count(data, "favs", "spots", id)));
        o.addProperty("is_liked", has(me, "likes", "spots", id));
        o.addProperty("is_fav", has(me, "favs", "spots", id));
        JsonArray rel = new JsonArray();
        for (JsonElement r : s.getAsJsonArray("rel_spots")) {
            JsonObject rs = byId("spots", r.getAsString());
            if (rs != null) {
                rel.add(spotItem(rs, me));
            }
        }
        o.add("rel_spots", rel);
        JsonArray blogs = new JsonArray();
        for (JsonElement r : s.getAsJsonArray("rel_blogs")) {
            JsonObject b = byId("blogs", r.getAsString());
            if (b != null) {
                blogs.add(blogItem(b));
            }
        }
        o.add("rel_blogs", blogs);
        o.add("ext_blogs", s.get("ext_blogs").deepCopy());
        // TravelAttractionActivity reads the same list as more_blogs
        o.add("more_blogs", s.get("ext_blogs").deepCopy());
        return ok(o);
    }

    private static JsonObject spotFeedback(Map<String, String> p) {
        JsonObject me = memberByToken(p);
        if (me == null) {
            return fail(LOGIN_FIRST);
        }
        if (byId("spots", opt(p, "spot_id")) == null) {
            return fail("查無此景點");
        }
        JsonObject r = new JsonObject();
        r.addProperty("member", str(me, "id"));
        r.addProperty("spot_id", opt(p, "spot_id"));
        r.addProperty("category", opt(p, "category"));
        r.addProperty("comments", opt(p, "comments"));
        data.getAsJsonArray("feedback").add(r);
        return ok("感謝您的回報，我們會盡快處理");
    }

    // ------------------------------------------------------------------ trips

    private static JsonObject tripList(Map<String, String> p) {
        JsonObject me = memberByToken(p);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject t : objects("trips")) {
            items.add(tripItem(t, me));
        }
        return page(items, p);
    }

    private static JsonObject tripItem(JsonObject t, JsonObject me) {
        String id = str(t, "id");
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", str(t, "name"));
        o.addProperty("pic", str(t, "pic"));
        o.addProperty("area_no", str(t, "area_no"));
        o.addProperty("days", t.getAsJsonArray("day_spots").size());
        o.addProperty("depart_date", str(t, "depart_date"));
        o.add("tags", t.get("tags").deepCopy());
        o.addProperty("count_likes", String.valueOf(count(data, "likes", "trips", id)));
        o.addProperty("count_favs", String.valueOf(count(data, "favs", "trips", id)));
        o.addProperty("is_liked", has(me, "likes", "trips", id) ? 1 : 0);
        o.addProperty("is_fav", has(me, "favs", "trips", id) ? 1 : 0);
        o.addProperty("canon_url", str(t, "canon_url"));
        o.add("user", userRef(byId("members", str(t, "owner"))));
        return o;
    }

    private static JsonObject tripDetail(Map<String, String> p) {
        JsonObject t = byId("trips", opt(p, "id"));
        if (t == null) {
            return fail("查無此行程");
        }
        JsonObject me = memberByToken(p);
        JsonObject o = tripItem(t, me);
        o.addProperty("is_liked", has(me, "likes", "trips", str(t, "id")));
        o.addProperty("is_fav", has(me, "favs", "trips", str(t, "id")));
        o.addProperty("description", str(t, "description"));
        o.add("memos", t.get("memos").deepCopy());
        JsonArray days = new JsonArray();
        for (JsonElement day : t.getAsJsonArray("day_spots")) {
            JsonArray stops = new JsonArray();
            for (JsonElement e : day.getAsJsonArray()) {
                JsonObject stop = e.getAsJsonObject();
                JsonObject s = byId("spots", str(stop, "spot_id"));
                JsonObject d = new JsonObject();
                d.addProperty("spot_id", str(stop, "spot_id"));
                d.addProperty("name", s == null ? str(stop, "name") : str(s, "name"));
                d.addProperty("pic", s == null ? "https://www.travel-app.example/media/place.jpg" : firstPic(s));
                d.addProperty("lat", s == null ? str(stop, "lat") : str(s, "lat"));
                d.addProperty("lng", s == null ? str(stop, "lng") : str(s, "lng"));
                d.addProperty("start", stop.get("start").getAsInt());
                d.addProperty("stay", stop.get("stay").getAsInt());
                d.addProperty("travel_label", str(stop, "travel_label"));
                stops.add(d);
            }
            days.add(stops);
        }
        o.add("day_spots", days);
        return ok(o);
    }

    private static JsonObject tripDelete(Map<String, String> p) {
        JsonObject me = memberByToken(p);
        if (me == null) {
            return fail(LOGIN_FIRST);
        }
        String id = opt(p, "id");
        JsonObject t = byId("trips", id);
        if (t == null || !str(t, "owner").equals(str(me, "id"))) {
            return fail("查無此行程");
        }
        data.getAsJsonArray("trips").remove(t);
        for (String list : new String[] {"favs", "likes"}) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject(list).entrySet()) {
                JsonArray a = e.getValue().getAsJsonObject().getAsJsonArray("trips");
                if (a != null) {
                    removeId(a, id);
                }
            }
        }
        data.getAsJsonArray("deleted_trips").add(id);
        return ok("行程已刪除");
    }

    // ------------------------------------------------------------------ favourites, likes, follows

    /** The member whose lists are asked for: `user` when given, else the bbtoken's member. */
    private static JsonObject listOwner(Map<String, String> p) {
        String user = opt(p, "user");
        return user.isEmpty() ? memberByToken(p) : byId("members", user);
    }

    private static Set<Integer> areaFilter(Map<String, String> p) {
        Set<Integer> areas = new HashSet<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().matches("a\\[\\d+\\]") && num(e.getValue(), 0) > 0) {
                areas.add(num(e.getValue(), 0));
            }
        }
        return areas;
    }

    /** favs/spots/ and favs/trips/: the list owner's favourite spots or trips, filtered by area. */
    private static JsonObject favs(Map<String, String> p, String kind) {
        JsonObject owner = listOwner(p);
        if (owner == null) {
            return failList(opt(p, "user").isEmpty() ? LOGIN_FIRST : "查無此會員");
        }
        JsonObject me = memberByToken(p);
        Set<Integer> areas = areaFilter(p);
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement id : listOf(owner, "favs", kind)) {
            JsonObject o = byId(kind, id.getAsString());
            if (o != null && (areas.isEmpty() || areas.contains(num(str(o, "area_no"), 0)))) {
                items.add(kind.equals("spots") ? spotItem(o, me) : tripItem(o, me));
            }
        }
        return page(items, p);
    }

    private static JsonObject myTrips(Map<String, String> p) {
        JsonObject owner = listOwner(p);
        if (owner == null) {
            return failList(opt(p, "user").isEmpty() ? LOGIN_FIRST : "查無此會員");
        }
        JsonObject me = memberByToken(p);
        Set<Integer> areas = areaFilter(p);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject t : objects("trips")) {
            if (str(t, "owner").equals(str(owner, "id"))
                    && (areas.isEmpty() || areas.contains(num(str(t, "area_no"), 0)))) {
                items.add(tripItem(t, me));
            }
        }
        return page(items, p);
    }

    /** Followed members: rel=friend gives those who follow back, otherwise those who do not. */
    private static JsonObject favUsers(Map<String, String> p) {
        JsonObject me = memberByToken(p);
        if (me == null) {
            return failList(LOGIN_FIRST);
        }
        boolean friends = opt(p, "rel").equals("friend");
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement id : listOf(me, "favs", "users")) {
            JsonObject u = byId("members", id.getAsString());
            if (u != null && has(u, "favs", "users", str(me, "id")) == friends) {
                items.add(userItem(u));
            }
        }
        if (opt(p, "sort").equals("alphabet")) {
            items.sort(Comparator.comparing(o -> str(o, "name")));
        }
        return page(items, p);
    }

    private static JsonObject memberSearch(Map<String, String> p) {
        String keyword = opt(p, "keyword").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject u : objects("members")) {
            if (str(u, "name").toLowerCase(Locale.ROOT).contains(keyword)
                    || str(u, "mail").toLowerCase(Locale.ROOT).contains(keyword)) {
                items.add(userItem(u));
            }
        }
        return page(items, p);
    }

    private static JsonObject userItem(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(u, "id"));
        o.addProperty("name", str(u, "name"));
        o.addProperty("pic_url", picUrl(u));
        o.addProperty("role_no", "blogger".equals(str(u, "role")) ? 1 : 0);
        return o;
    }

    /** api/like, unlike, fav, unfav of spot_id, trip_id or (fav/unfav) user_id for the bbtoken's member. */
    private static JsonObject mark(Map<String, String> p, String list, boolean add) {
        JsonObject me = memberByToken(p);
        if (me == null) {
            return fail(LOGIN_FIRST);
        }
        String kind;
        String id;
        String missing;
        if (p.containsKey("spot_id")) {
            kind = "spots";
            id = opt(p, "spot_id");
            missing = "查無此景點";
        } else if (p.containsKey("trip_id")) {
            kind = "trips";
            id = opt(p, "trip_id");
            missing = "查無此行程";
        } else if (p.containsKey("user_id") && list.equals("favs")) {
            kind = "users";
            id = opt(p, "user_id");
            missing = "查無此會員";
            if (id.equals(str(me, "id"))) {
                return fail("無法關注自己");
            }
        } else {
            return fail("參數錯誤");
        }
        if (byId(kind.equals("users") ? "members" : kind, id) == null) {
            return fail(missing);
        }
        JsonArray a = listOf(me, list, kind);
        if (add && !contains(a, id)) {
            a.add(id);
        } else if (!add) {
            removeId(a, id);
        }
        JsonObject r = ok(add ? (list.equals("likes") ? "已按讚" : "已加入收藏")
                : (list.equals("likes") ? "已取消讚" : "已取消收藏"));
        if (!kind.equals("users")) {
            r.addProperty("count_likes", String.valueOf(count(data, "likes", kind, id)));
            r.addProperty("count_favs", String.valueOf(count(data, "favs", kind, id)));
        }
        return r;
    }

    // ------------------------------------------------------------------ members

    private static JsonObject signIn(Map<String, String> p) {
        String mail = opt(p, "mail").trim();
        String password = opt(p, "password");
        if (mail.isEmpty() || password.isEmpty()) {
            return fail("請輸入帳號密碼");
        }
        JsonObject m = memberByMail(mail);
        if (m == null || !str(m, "password").equals(password)) {
            return fail("帳號或密碼錯誤");
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", str(m, "id"));
        o.addProperty("token", str(m, "token"));
        o.addProperty("name", str(m, "name"));
        o.addProperty("pic", str(m, "pic"));
        o.addProperty("mail", str(m, "mail"));
        JsonObject r = ok(o);
        r.addProperty("msg", "登入成功");
        return r;
    }

    private static JsonObject signUp(Map<String, String> p) {
        String mail = opt(p, "email").trim();
        String passwd = opt(p, "passwd");
        String name = opt(p, "name").trim();
        if (mail.isEmpty()) {
            return fail("請輸入會員帳號");
        }
        if (passwd.isEmpty()) {
            return fail("請輸入密碼");
        }
        if (name.isEmpty()) {
            return fail("請輸入暱稱");
        }
        if (!passwd.equals(opt(p, "passwd2"))) {
            return fail("輸入密碼不一致，請重新輸入");
        }
        if (memberByMail(mail) != null) {
            return fail("此帳號已被註冊");
        }
        JsonObject m = new JsonObject();
        m.addProperty("id", nextId("members"));
        m.addProperty("mail", mail);
        m.addProperty("password", passwd);
        m.addProperty("name", name);
        m.addProperty("role", "normal");
        m.addProperty("pic", "");
        m.addProperty("mobile", opt(p, "mobile"));
        m.addProperty("area_no", num(opt(p, "area_no"), 0));
        m.addProperty("travel_area_bit", bits(p, "travel_area_bit"));
        m.addProperty("age_group_bit", bits(p, "age_group_bit"));
        m.addProperty("token", "bbt-" + UUID.randomUUID().toString().substring(0, 13));
        data.getAsJsonArray("members").add(m);
        return ok("註冊成功，請至信箱進行帳號驗證");
    }

    private static JsonObject editProfile(Map<String, String> p) {
        JsonObject me = memberByToken(p);
        if (me == null) {
            return fail(LOGIN_FIRST);
        }
        return ok(profile(me));
    }

    private static JsonObject profile(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(m, "id"));
        o.addProperty("mail", str(m, "mail"));
        o.addProperty("name", str(m, "name"));
        o.addProperty("mobile", str(m, "mobile"));
        o.addProperty("area_no", str(m, "area_no"));
        o.addProperty("age_group_bit", m.get("age_group_bit").getAsInt());
        o.addProperty("travel_area_bit", m.get("travel_area_bit").getAsInt());
        o.addProperty("pic_url", picUrl(m));
        return o;
    }

    private static JsonObject editProfileSubmit(Map<String, String> p) {
        JsonObject me = memberByToken(p);
        if (me == null) {
            return fail(LOGIN_FIRST);
        }
        String name = opt(p, "name").trim();
        if (name.isEmpty()) {
            return fail("請輸入暱稱");
        }
        String passwd = opt(p, "passwd");
        if (!passwd.isEmpty()) {
            if (!opt(p, "passwd0").equals(str(me, "password"))) {
                return fail("舊密碼錯誤");
            }
            if (!passwd.equals(opt(p, "passwd2"))) {
                return fail("輸入密碼不一致，請重新輸入");
            }
            me.addProperty("password", passwd);
        }
        me.addProperty("name", name);
        me.addProperty("mobile", opt(p, "mobile"));
        if (p.containsKey("area_no")) {
            me.addProperty("area_no", num(opt(p, "area_no"), 0));
        }
        me.addProperty("age_group_bit", bits(p, "age_group_bit"));
        me.addProperty("travel_area_bit", bits(p, "travel_area_bit"));
        JsonObject r = ok(profile(me));
        r.addProperty("msg", "會員資訊更新成功");
        return r;
    }

    private static int bits(Map<String, String> p, String name) {
        int sum = 0;
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().matches(Pattern.quote(name) + "\\[\\d+\\]")) {
                sum |= num(e.getValue(), 0);
            }
        }
        return sum;
    }

    // ------------------------------------------------------------------ weather

    private static final String[][] WEATHER = {
        {"01", "800", "Clear"}, {"02", "801", "Clouds"}, {"03", "802", "Clouds"}, {"04", "804", "Clouds"},
        {"09", "521", "Rain"}, {"10", "500", "Rain"}, {"11", "211", "Thunderstorm"}, {"13", "600", "Snow"},
        {"50", "741", "Mist"}};

    /** Five days for the place nearest lat/lon, the first dated today (dt at 12:00 UTC, the same date in Asia and America). */
    private static JsonObject weather(Map<String, String> p) {
        double lat = dbl(opt(p, "lat"));
        double lon = dbl(opt(p, "lon"));
        JsonObject place = null;
        double best = Double.MAX_VALUE;
        for (JsonObject w : objects("weather")) {
            double d = km(lat, lon, w.get("lat").getAsDouble(), w.get("lng").getAsDouble());
            if (d < best) {
                best = d;
                place = w;
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("cod", "200");
        r.addProperty("message", 0);
        JsonObject city = new JsonObject();
        city.addProperty("name", str(place, "place"));
        city.addProperty("country", "TW");
        JsonObject coord = new JsonObject();
        coord.addProperty("lat", place.get("lat").getAsDouble());
        coord.addProperty("lon", place.get("lng").getAsDouble());
        city.add("coord", coord);
        r.add("city", city);
        JsonArray list = new JsonArray();
        LocalDate today = LocalDate.now();
        JsonArray days = place.getAsJsonArray("days");
        int cnt = Math.min(days.size(), Math.max(1, num(opt(p, "cnt"), 5)));
        for (int i = 0; i < cnt; i++) {
            JsonObject d = days.get(i).getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("dt", today.plusDays(i).atTime(12, 0).toEpochSecond(ZoneOffset.UTC));
            JsonObject temp = new JsonObject();
            int day = d.get("day").getAsInt();
            int min = d.get("min").getAsInt();
            int max = d.get("max").getAsInt();
            temp.addProperty("day", day);
            temp.addProperty("min", min);
            temp.addProperty("max", max);
            temp.addProperty("night", min);
            temp.addProperty("eve", day);
            temp.addProperty("morn", min);
            item.add("temp", temp);
            item.addProperty("pressure", 1012);
            item.addProperty("humidity", 75);
            String icon = str(d, "icon");
            JsonObject w = new JsonObject();
            for (String[] kind : WEATHER) {
                if (icon.startsWith(kind[0])) {
                    w.addProperty("id", Integer.parseInt(kind[1]));
                    w.addProperty("main", kind[2]);
                }
            }
            w.addProperty("description", str(d, "description"));
            w.addProperty("icon", icon);
            JsonArray wa = new JsonArray();
            wa.add(w);
            item.add("weather", wa);
            item.addProperty("speed", 3);
            item.addProperty("deg", 90);
            item.addProperty("clouds", 20);
            list.add(item);
        }
        r.addProperty("cnt", list.size());
        r.add("list", list);
        return r;
    }

    // ------------------------------------------------------------------ state helpers

    private static List<JsonObject> objects(String key) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(key)) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static JsonObject byId(String key, String id) {
        if (id == null || id.isEmpty() || !data.has(key)) {
            return null;
        }
        for (JsonElement e : data.getAsJsonArray(key)) {
            if (id.equals(str(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject memberByToken(Map<String, String> p) {
        String token = opt(p, "bbtoken");
        if (token.isEmpty()) {
            return null;
        }
        for (JsonObject m : objects("members")) {
            if (token.equals(str(m, "token"))) {
                return m;
            }
        }
        return null;
    }

    private static JsonObject memberByMail(String mail) {
        for (JsonObject m : objects("members")) {
            if (str(m, "mail").equalsIgnoreCase(mail)) {
                return m;
            }
        }
        return null;
    }

    /** A member's favs/likes list of one kind, made when missing. */
    private static JsonArray listOf(JsonObject member, String list, String kind) {
        JsonObject all = data.getAsJsonObject(list);
        String id = str(member, "id");
        if (!all.has(id)) {
            all.add(id, new JsonObject());
        }
        JsonObject mine = all.getAsJsonObject(id);
        if (!mine.has(kind)) {
            mine.add(kind, new JsonArray());
        }
        return mine.getAsJsonArray(kind);
    }

    private static boolean has(JsonObject member, String list, String kind, String id) {
        if (member == null) {
            return false;
        }
        JsonObject mine = data.getAsJsonObject(list).getAsJsonObject(str(member, "id"));
        return mine != null && mine.has(kind) && contains(mine.getAsJsonArray(kind), id);
    }

    private static int count(JsonObject state, String list, String kind, String id) {
        int n = 0;
        for (Map.Entry<String, JsonElement> e : state.getAsJsonObject(list).entrySet()) {
            JsonArray a = e.getValue().getAsJsonObject().getAsJsonArray(kind);
            if (a != null && contains(a, id)) {
                n++;
            }
        }
        return n;
    }

    private static boolean contains(JsonArray a, String id) {
        for (JsonElement e : a) {
            if (e.getAsString().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static void removeId(JsonArray a, String id) {
        for (int i = a.size() - 1; i >= 0; i--) {
            if (a.get(i).getAsString().equals(id)) {
                a.remove(i);
            }
        }
    }

    private static String nextId(String key) {
        int max = 0;
        for (JsonObject o : objects(key)) {
            max = Math.max(max, num(str(o, "id"), 0));
        }
        return String.valueOf(max + 1);
    }

    private static JsonObject userRef(JsonObject m) {
        JsonObject u = new JsonObject();
        u.addProperty("id", m == null ? "" : str(m, "id"));
        u.addProperty("name", m == null ? "" : str(m, "name"));
        u.addProperty("pic_url", m == null ? "" : picUrl(m));
        return u;
    }

    /** A member's picture, or dummyimage.com's letter picture for a member without one. */
    private static String picUrl(JsonObject m) {
        String pic = str(m, "pic");
        if (!pic.isEmpty()) {
            return pic;
        }
        String name = str(m, "name");
        return "http://dummyimage.com/300x300/ccc/444.png&text="
                + URLEncoder.encode(name.isEmpty() ? " " : name.substring(0, 1), StandardCharsets.UTF_8);
    }

    private static String firstPic(JsonObject s) {
        JsonArray pics = s.getAsJsonArray("pics");
        return pics.size() == 0 ? "" : pics.get(0).getAsString();
    }

    // ------------------------------------------------------------------ answers and small helpers

    private static JsonObject page(List<JsonObject> items, Map<String, String> p) {
        JsonObject r = new JsonObject();
        r.addProperty("success", 1);
        r.addProperty("msg", "");
        JsonArray out = new JsonArray();
        if (!p.containsKey("p")) {
            r.addProperty("total_pages", items.isEmpty() ? 0 : 1);
            items.forEach(out::add);
        } else {
            int page = Math.max(1, num(opt(p, "p"), 1));
            r.addProperty("total_pages", (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(items.size(), page * PAGE_SIZE); i++) {
                out.add(items.get(i));
            }
        }
        r.add("data", out);
        return r;
    }

    private static JsonObject ok(JsonObject payload) {
        JsonObject r = new JsonObject();
        r.addProperty("success", 1);
        r.addProperty("msg", "");
        r.add("data", payload);
        return r;
    }

    private static JsonObject ok(String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("success", 1);
        r.addProperty("msg", msg);
        return r;
    }

    private static JsonObject fail(String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("success", 0);
        r.addProperty("msg", msg);
        return r;
    }

    /** A refused list call: the list screens read total_pages before success. */
    private static JsonObject failList(String msg) {
        JsonObject r = fail(msg);
        r.addProperty("total_pages", 0);
        r.add("data", new JsonArray());
        return r;
    }

    private static String opt(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
