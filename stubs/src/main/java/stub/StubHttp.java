// Shared by the outside-service replacements: reads request bodies and fetches the files they are given.
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.bos.fileservice.FileServiceHelper;

public final class StubHttp {
    private StubHttp() {
    }

    public static JSONObject body(HttpExchange exchange) throws IOException {
        String text = new String(Store.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        return text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
    }

    /** The file behind a URL (the file service's own, or any http URL), or null when it cannot be fetched. */
    public static byte[] fetch(String url) {
        byte[] local = FileServiceHelper.download(url);
        if (local != null) {
            return local;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return Store.readAll(in);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
