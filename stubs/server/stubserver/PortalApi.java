/*
 * Stand-in for the events portal (www.events-portal.example/event/..., over http and https): the app API
 * server_api/serviceapi.php?model=AppApi, where a member's message page (link bubutrip://newevent) enters the member in
 * the event, and the portal's pages: newevent.html (the event page a push message shows) and entry.php?no= (an entry).
 * The app posts the form field "event" = {"user_id", "user_email", "device_id"}, each DES/ECB/PKCS5Padding-encrypted
 * with the key "BuBuTrip" and Base64-encoded (ApiHelper.encodeDES). Entries are kept in the state's "portal_entries".
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PortalApi implements HttpHandler {

    private static final String DES_KEY = "BuBuTrip";
    private static final String PAGE_URL = "https://www.events-portal.example/event/entry.php?no=";
    private static final String[] FIELDS = {"user_id", "user_email", "device_id"};

    /** The entries the portal has recorded: {no, user_id, user_email, device_id, time}. */
    public static JsonArray entries() {
        JsonArray entries = StubServer.data().getAsJsonArray("portal_entries");
        return entries == null ? new JsonArray() : entries;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new LinkedHashMap<>();
        StubServer.parseForm(ex.getRequestURI().getRawQuery(), p);
        StubServer.parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        int status = 200;
        String type = "text/html; charset=utf-8";
        String body;
        synchronized (StubServer.class) {
            if (path.equals("/event/server_api/serviceapi.php")) {
                type = "application/json; charset=utf-8";
                body = appApi(p).toString();
            } else if (path.equals("/event/newevent.html")) {
                body = page("步步旅遊 會員限定活動", "<h1>會員限定活動：登錄抽好禮</h1>"
                        + "<p>活動期間登錄即可參加抽獎，有機會獲得住宿券與旅遊好禮！</p>"
                        + "<p><a href=\"bubutrip://newevent\">立即登錄</a></p>");
            } else if (path.equals("/event/entry.php") && entry(p.get("no")) != null) {
                JsonObject entry = entry(p.get("no"));
                body = page("登錄成功", "<h1>登錄成功</h1><p>您的登錄序號：" + entry.get("no").getAsInt() + "</p>"
                        + "<p>登錄信箱：" + esc(entry.get("user_email").getAsString()) + "</p>"
                        + "<p>得獎名單將於活動結束後公布於活動網站，敬請期待！</p>");
            } else {
                status = 404;
                body = page("找不到網頁", "<p>找不到網頁</p>");
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }

    private static JsonObject appApi(Map<String, String> p) {
        if (!"AppApi".equals(p.get("model"))) {
            return answer(2, "", "不支援的服務");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            JsonObject event = JsonParser.parseString(p.getOrDefault("event", "")).getAsJsonObject();
            for (String field : FIELDS) {
                fields.put(field, decrypt(event.get(field).getAsString()));
            }
        } catch (Exception e) {
            // missing, not JSON, not Base64 or not encrypted with the portal's key
            return answer(1, "", "資料驗證失敗，無法參加活動");
        }
        if (fields.get("user_id").isEmpty()) {
            return answer(1, "", "請先登入會員再參加活動");
        }
        JsonArray entries = StubServer.data().getAsJsonArray("portal_entries");
        if (entries == null) {
            entries = new JsonArray();
            StubServer.data().add("portal_entries", entries);
        }
        for (JsonElement e : entries) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.get("user_id").getAsString().equals(fields.get("user_id"))) {
                return answer(0, PAGE_URL + entry.get("no").getAsInt(), "您已登錄過本活動，祝您中獎！");
            }
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("no", entries.size() + 1);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            entry.addProperty(field.getKey(), field.getValue());
        }
        entry.addProperty("time", System.currentTimeMillis() / 1000);
        entries.add(entry);
        return answer(0, PAGE_URL + entry.get("no").getAsInt(), "登錄成功！您已獲得抽獎資格");
    }

    private static String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY.getBytes(StandardCharsets.US_ASCII), "DES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static JsonObject entry(String no) {
        JsonArray entries = StubServer.data().getAsJsonArray("portal_entries");
        if (entries == null || no == null) {
            return null;
        }
        for (JsonElement e : entries) {
            if (e.getAsJsonObject().get("no").getAsString().equals(no)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject answer(int status, String msg, String alert) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("msg", msg);
        answer.addProperty("alert", alert);
        return answer;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
