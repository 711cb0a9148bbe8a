/*
 * Sends HTTP requests over HttpURLConnection and wraps the status and body in a Response. postJson
 * and fetch build on send: postJson adds JSON encoding and a 2xx check, and fetch tries the file
 * service before falling back to a GET. I/O and argument errors surface as KDBizException naming
 * the URL.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceHelper;

/**
 * 外部服务 HTTP 客户端（发票云、影像识别、邮箱）
 */
public class ErHttpClient {

    /** HTTP 应答：状态码与正文 */
    public static class Response {
        public final int status;
        /**
         * Raw bytes as read; text and json decode them as UTF-8 on each call.
         */
        public final byte[] body;

        Response(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JSONObject json() {
            return JSON.parseObject(text());
        }
    }

    /** 发送请求；headers、body 可为空 */
    public static Response send(String method, String url, Map<String, String> headers, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // Ten seconds to connect and sixty to read, so a stalled service fails the call
            // instead of hanging it.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            if (headers != null) {
                headers.forEach(conn::setRequestProperty);
            }
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // Statuses of 400 and above read the error stream, so the caller still gets the error
            // body; that stream may be null, which leaves the body empty.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = stream.read(chunk)) > 0) {
                        buf.write(chunk, 0, n);
                    }
                }
            }
            return new Response(status, buf.toByteArray());
        } catch (IOException | IllegalArgumentException e) {
            throw new KDBizException("Request to " + url + " failed: " + e.getMessage());
        }
    }

    /** POST JSON，非 2xx 抛出 KDBizException */
    public static JSONObject postJson(String url, Object body) {
        Response response = send("POST", url, java.util.Collections.singletonMap("Content-Type", "application/json"),
                JSON.toJSONString(body));
        // Integer division keeps only the first digit: 201 gives 2 and passes, while 302 or 404
        // throw with the response text.
        if (response.status / 100 != 2) {
            throw new KDBizException("Request to " + url + " failed with HTTP " + response.status + ": " + response.text());
        }
        return response.json();
    }

    /** 地址路径的最后一段（已解码），作为文件名 */
    public static String fileName(String url) {
        // URI.getPath decodes escapes, so %20 in the last segment becomes a space; a URL ending in
        // a slash gives an empty name.
        String path = java.net.URI.create(url).getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** 读取文件：文件服务的地址直接读取，其它地址 HTTP GET；失败抛出 KDBizException */
    public static byte[] fetch(String url) {
        // A null from the file service means the address is not its own, and only then is the URL
        // fetched over HTTP, where only 200 counts as success.
        byte[] local = FileServiceHelper.download(url);
        if (local != null) {
            return local;
        }
        Response response = send("GET", url, null, null);
        if (response.status != 200) {
            throw new KDBizException("Download of " + url + " failed with HTTP " + response.status);
        }
        return response.body;
    }
}
