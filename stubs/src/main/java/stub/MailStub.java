// Stand-in for the mail server and its sign-in service: device-code sign-in approved at once, token refresh, one mailbox from data.json.
package stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * POST .../auth/device {clientId, scope} gives {device_code, user_code, verification_uri, interval, expires_in}.
 * GET .../auth/verify is the sign-in page: nothing to do there.
 * POST .../auth/token {grantType: "device_code", deviceCode} or {grantType: "refresh_token", refreshToken} gives
 * {access_token, refresh_token, expires_in}, or HTTP 400 {error, message}.
 * With "Authorization: Bearer {access_token}", else HTTP 401: GET .../graph/messages?top=&unread=true&search= gives
 * {messages}: of the newest top (newest first) the unread ones whose subject, body or sender contains search;
 * GET .../graph/messages/{id}/attachments gives {attachments: [{name, contentType, content (base64)}]}.
 */
public final class MailStub implements HttpHandler {
    private static final long DEVICE_SECONDS = 900;
    private static final long TOKEN_SECONDS = 3600;
    private final Map<String, Long> deviceCodes = new HashMap<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Set<String> refreshTokens = new HashSet<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = auth == null ? null : accessTokens.get(auth.replaceFirst("^Bearer ", ""));
        JSONObject answer = new JSONObject(true);
        int status = 200;
        if (path.endsWith("/auth/device")) {
            String code = newCode();
            deviceCodes.put(code, System.currentTimeMillis() + DEVICE_SECONDS * 1000);
            answer.put("device_code", code);
            answer.put("user_code", code.substring(0, 8).toUpperCase());
            answer.put("verification_uri", Store.baseUrl() + "/stub/outlook/auth/verify");
            answer.put("interval", 5);
            answer.put("expires_in", DEVICE_SECONDS);
        } else if (path.endsWith("/auth/token")) {
            JSONObject body = StubHttp.body(exchange);
            String error = token(body);
            if (error != null) {
                status = 400;
                answer.put("error", error);
                answer.put("message", "Token request refused: " + error);
            } else {
                String access = newCode();
                accessTokens.put(access, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
                String refresh = body.getString("refreshToken") != null ? body.getString("refreshToken") : newCode();
                refreshTokens.add(refresh);
                answer.put("access_token", access);
                answer.put("refresh_token", refresh);
                answer.put("expires_in", TOKEN_SECONDS);
            }
        } else if (path.endsWith("/auth/verify")) {
            answer.put("message", "Signed in: every device code is approved at once");
        } else if (expiry == null || expiry < System.currentTimeMillis()) {
            status = 401;
            answer.put("error", "invalid_token");
        } else if (path.endsWith("/messages")) {
            answer.put("messages", messages(exchange.getRequestURI().getRawQuery()));
        } else {
            String id = path.replaceAll(".*/messages/([^/]+)/attachments$", "$1");
            JSONArray attachments = new JSONArray();
            for (Object m : (JSONArray) Store.stubData("mailbox")) {
                if (id.equals(((JSONObject) m).getString("id"))) {
                    for (Object a : ((JSONObject) m).getJSONArray("attachments")) {
                        JSONObject file = (JSONObject) a;
                        file.put("content", Base64.getEncoder().encodeToString(
                                ((String) file.remove("text")).getBytes(StandardCharsets.UTF_8)));
                        attachments.add(file);
                    }
                }
            }
            answer.put("attachments", attachments);
        }
        OpenApiServer.send(exchange, status, answer.toJSONString());
        exchange.close();
    }

    private static String newCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Null when the grant is good; a device code is approved at once and used once. */
    private String token(JSONObject body) {
        if ("refresh_token".equals(body.getString("grantType"))) {
            return refreshTokens.contains(body.getString("refreshToken")) ? null : "invalid_grant";
        }
        Long expiry = deviceCodes.remove(body.getString("deviceCode"));
        return expiry == null ? "invalid_grant" : expiry < System.currentTimeMillis() ? "expired_token" : null;
    }

    private static JSONArray messages(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONArray mailbox = (JSONArray) Store.stubData("mailbox");
        mailbox.sort((a, b) -> ((JSONObject) b).getString("receivedTime").compareTo(((JSONObject) a).getString("receivedTime")));
        int top = query.containsKey("top") ? Math.min(Integer.parseInt(query.get("top")), mailbox.size()) : mailbox.size();
        String search = query.getOrDefault("search", "").toLowerCase();
        JSONArray found = new JSONArray();
        for (Object m : mailbox.subList(0, top)) {
            JSONObject mail = (JSONObject) m;
            String text = (mail.getString("subject") + "\n" + mail.getString("body") + "\n" + mail.getString("from")).toLowerCase();
            if (text.contains(search) && !("true".equals(query.get("unread")) && mail.getBooleanValue("isRead"))) {
                mail.put("hasAttachments", !mail.getJSONArray("attachments").isEmpty());
                mail.remove("attachments");
                String body = mail.getString("body");
                mail.put("preview", body.length() > 40 ? body.substring(0, 40) : body);
                found.add(mail);
            }
        }
        return found;
    }
}
