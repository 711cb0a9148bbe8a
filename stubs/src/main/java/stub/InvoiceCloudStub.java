// Stand-in for the invoice cloud: recognizes invoice files, collects invoices into a company's store, queries and checks them.
package stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * POST .../recognize {fileUrls} and .../collect {companyId, fileUrls} give {files: [{fileUrl, result: ok, unreadable or
 * unreachable, message, invoices}]}; .../query {companyId?, serialNos} gives {invoices}; .../check gives {results}.
 */
public final class InvoiceCloudStub implements HttpHandler {
    private final Map<String, JSONObject> invoices = new LinkedHashMap<>();
    private JSONArray rules;
    private int loadedGeneration = -1;

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        if (loadedGeneration != Store.generation()) {
            loadedGeneration = Store.generation();
            invoices.clear();
            JSONObject data = (JSONObject) Store.stubData("invoicecloud");
            rules = data.getJSONArray("rules");
            data.getJSONArray("invoices").forEach(o -> invoices.put(((JSONObject) o).getString("serialNo"), (JSONObject) o));
        }
        JSONObject body = StubHttp.body(exchange);
        String op = exchange.getRequestURI().getPath().replaceAll(".*/", "");
        Long company = body.getLong("companyId");
        JSONArray out = new JSONArray();
        if ("recognize".equals(op) || "collect".equals(op)) {
            for (String url : body.getJSONArray("fileUrls").toJavaList(String.class)) {
                out.add(file(url, "collect".equals(op), company));
            }
        } else {
            JSONArray serialNos = body.getJSONArray("serialNos");
            for (String serialNo : (serialNos == null ? new JSONArray() : serialNos).toJavaList(String.class)) {
                JSONObject invoice = invoices.get(serialNo);
                invoice = invoice != null && (company == null || company.equals(invoice.getLong("companyId"))) ? invoice : null;
                if ("query".equals(op) && invoice != null) {
                    out.add(invoice);
                } else if ("check".equals(op)) {
                    JSONObject row = new JSONObject(true);
                    row.put("serialNo", serialNo);
                    row.put("invoiceNo", invoice == null ? null : invoice.getString("invoiceNo"));
                    String state = invoice == null ? "not in the invoice cloud" : invoice.getString("state");
                    row.put("consistent", state == null);
                    row.put("message", state == null ? "Consistent with the tax records" : "Invoice " + serialNo + " is " + state);
                    out.add(row);
                }
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("query".equals(op) ? "invoices" : "check".equals(op) ? "results" : "files", out);
        OpenApiServer.send(exchange, 200, answer.toJSONString());
        exchange.close();
    }

    private JSONObject file(String url, boolean collect, Long company) {
        byte[] content = StubHttp.fetch(url);
        List<JSONObject> found = content == null ? null : InvoiceFiles.read(content);
        JSONObject file = new JSONObject(true);
        file.put("fileUrl", url);
        file.put("result", content == null ? "unreachable" : found == null ? "unreadable" : "ok");
        file.put("message", content == null ? "Cannot fetch " + url : found == null ? "Not an invoice file or readable text"
                : found.size() + " invoice(s) recognized");
        JSONArray list = new JSONArray();
        for (JSONObject invoice : found == null ? Collections.<JSONObject>emptyList() : found) {
            list.add(collect ? collect(invoice, company) : invoice);
        }
        file.put("invoices", list);
        return file;
    }

    /** Stores the invoice (once per company, invoice code and number) with this collection's verify items. */
    private JSONObject collect(JSONObject invoice, Long company) {
        JSONObject stored = invoices.values().stream().filter(s -> Objects.equals(company, s.getLong("companyId"))
                && Objects.equals(invoice.getString("invoiceCode"), s.getString("invoiceCode"))
                && Objects.equals(invoice.getString("invoiceNo"), s.getString("invoiceNo"))).findFirst().orElse(null);
        JSONArray verify = new JSONArray();
        for (Object o : rules) {
            JSONObject rule = (JSONObject) o;
            String msg = null;
            if ("repeat".equals(rule.getString("key")) && stored != null) {
                msg = "Invoice " + invoice.getString("invoiceNo") + " was collected before as " + stored.getString("serialNo");
            } else if ("overdue".equals(rule.getString("key")) && invoice.get("issueDate") != null
                    && System.currentTimeMillis() - TypeUtils.castToDate(invoice.get("issueDate")).getTime() > rule.getLongValue("days") * 86400000L) {
                msg = "Issued more than " + rule.getLongValue("days") + " days ago";
            }
            if (msg != null) {
                JSONObject item = new JSONObject(true);
                item.put("key", rule.getString("key"));
                item.put("name", rule.getString("name"));
                item.put("config", rule.getString("config"));
                item.put("msg", msg);
                verify.add(item);
            }
        }
        if (stored == null) {
            stored = new JSONObject(true);
            stored.put("serialNo", String.format("FP%08d", invoices.size() + 1));
            stored.put("companyId", company);
            stored.putAll(invoice);
            invoices.put(stored.getString("serialNo"), stored);
        }
        stored.put("verifyResult", verify);
        return stored;
    }
}
