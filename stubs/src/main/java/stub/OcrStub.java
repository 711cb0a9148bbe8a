// Stand-in for the OCR classification service: tasks over files, each file fetched and classified as invoice, itinerary or other.
package stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** POST .../task {files: [{fileName, fileUrl}]} gives {taskId}; POST .../result {taskId} gives {success, message, files}. */
public final class OcrStub implements HttpHandler {
    private final Map<String, JSONArray> tasks = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject body = StubHttp.body(exchange);
        JSONObject answer = new JSONObject();
        if (exchange.getRequestURI().getPath().endsWith("/task")) {
            JSONArray files = new JSONArray();
            for (Object file : body.getJSONArray("files")) {
                files.add(classify((JSONObject) file));
            }
            String taskId = UUID.randomUUID().toString().replace("-", "");
            tasks.put(taskId, files);
            answer.put("taskId", taskId);
        } else {
            String taskId = String.valueOf(body.get("taskId"));
            JSONArray files = tasks.get(taskId);
            answer.put("success", files != null);
            answer.put("message", files == null ? "Unknown OCR task " + taskId : null);
            answer.put("files", files);
        }
        OpenApiServer.send(exchange, 200, answer.toJSONString());
        exchange.close();
    }

    private static JSONObject classify(JSONObject file) {
        String url = file.getString("fileUrl");
        JSONObject result = new JSONObject(true);
        result.put("fileName", file.getString("fileName"));
        result.put("fileUrl", url);
        byte[] content = url == null ? null : StubHttp.fetch(url);
        result.put("success", content != null);
        if (content == null) {
            result.put("message", "Cannot fetch " + url);
            return result;
        }
        result.put("attachmentId", UUID.randomUUID().toString().replace("-", ""));
        List<JSONObject> invoices = InvoiceFiles.read(content);
        String text = (invoices == null ? "" : new String(content, StandardCharsets.UTF_8)) + " " + file.getString("fileName");
        if (invoices != null && !invoices.isEmpty()) {
            result.put("type", "invoice");
            result.put("data", invoices.get(0));
        } else if (text.contains("行程单") || text.toLowerCase().contains("itinerary")) {
            result.put("type", "itinerary");
        } else {
            result.put("type", "other");
        }
        return result;
    }
}
