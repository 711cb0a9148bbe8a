/*
 * Reads the current user's mailbox through a mail API and passes mail attachments to the invoice
 * service, after a device-code sign-in whose tokens are stored per user in er_outlooktoken.
 * requestDeviceCode starts sign-in, and pollForToken must follow with the returned device code.
 * requestToken saves tokens for the current user on success. Each mailbox call in graph loads that
 * row first and refreshes the access token once if its stored expiry has passed. pick reduces mail
 * lists to chosen fields, and file transfers report per-URL success instead of failing the whole
 * batch.
 */
package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.ai.service.dto.BillInvoiceModel;
import kd.fi.er.business.ai.service.dto.InvoiceFileModel;
import kd.fi.er.business.ai.service.dto.InvoiceResultDTO;
import kd.fi.er.business.ai.service.dto.UploadRecognizeResponse;
import kd.fi.er.business.utils.ErHttpClient;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 邮箱 OpenAPI 服务
 * <p>设备码登录（outlook.authority）后，当前用户的令牌存于 er_outlooktoken；访问令牌过期时先刷新一次再访问邮箱（outlook.graph）。
 */
public class OutlookMailOpenApiService implements Serializable {

    private static final Log logger = LogFactory.getLog(OutlookMailOpenApiService.class);

    /**
     * Every collected mail's attachments go through this one invoice service instance.
     */
    private final InvoiceOpenApiService invoiceService = new InvoiceOpenApiService();

    /** 最近 scanCount 封（默认 50）邮件中含关键字的未读邮件 */
    public List<Map<String, Object>> searchMails(String keyword, Integer scanCount) {
        return pick(unread(keyword, scanCount), "id", "subject", "from", "receivedTime", "hasAttachments");
    }

    /** 最近 count 封邮件，count ≤ 0 时 10 封 */
    public List<Map<String, Object>> readMails(int count) {
        // Unlike the search methods, this lists read and unread mail alike.
        return pick(graph("/messages?top=" + (count <= 0 ? 10 : count)).getJSONArray("messages"),
                "id", "subject", "from", "receivedTime", "isRead", "preview");
    }

    /** 同 searchMails，带正文 */
    public List<Map<String, Object>> readMailContent(String keyword, Integer scanCount) {
        return pick(unread(keyword, scanCount), "id", "subject", "from", "receivedTime", "hasAttachments", "body");
    }

    /** 匹配邮件的附件存入文件服务并交发票云采集识别，每封邮件给出识别的发票与失败的附件 */
    public List<Map<String, Object>> collectAndRecognizeInvoices(String keyword, Integer scanCount, Long costCompanyId,
                                                                 Long companyId, Long costDeptId, Long deptId,
                                                                 Long applierId) {
        List<Map<String, Object>> results = new ArrayList<>();
        // Each unread matching mail makes its own attachment call and its own invoice-cloud
        // collect call.
        for (Object o : unread(keyword, scanCount)) {
            JSONObject mail = (JSONObject) o;
            BillInvoiceModel model = new BillInvoiceModel();
            model.setCostCompanyId(costCompanyId);
            model.setCompanyId(companyId);
            model.setCostDeptId(costDeptId);
            model.setDeptId(deptId);
            model.setApplierId(applierId);
            model.setFileList(new ArrayList<>());
            for (Object a : graph("/messages/" + mail.getString("id") + "/attachments").getJSONArray("attachments")) {
                InvoiceFileModel file = new InvoiceFileModel();
                file.setFileName(((JSONObject) a).getString("name"));
                // Attachment content arrives Base64-encoded; it is decoded and uploaded, and the
                // file-service URL becomes the file the cloud downloads.
                file.setFileUrl(FileServiceHelper.upload(file.getFileName(),
                        Base64.getDecoder().decode(((JSONObject) a).getString("content"))));
                model.getFileList().add(file);
            }
            UploadRecognizeResponse response = invoiceService.uploadAndRecognizeInvoices(model);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("mailId", mail.getString("id"));
            result.put("subject", mail.getString("subject"));
            result.put("invoices", response.getInvoiceList().stream().map(InvoiceResultDTO::getInvoiceJson).collect(Collectors.toList()));
            // Failed entries are attachments and unreachable files with status false; an
            // unreachable file always has status false because only "ok" sets it true.
            result.put("failed", Stream.concat(response.getAttachmentList().stream(), response.getUploadFailedList().stream())
                    .filter(f -> !f.isStatus()).collect(Collectors.toList()));
            results.add(result);
        }
        return results;
    }

    /** 按 URL 下载文件存入文件服务，文件名取 URL 路径末段；单个失败不影响其它 */
    public List<Map<String, Object>> batchDownloadAndUpload(List<String> urls) {
        return urls.stream().map(url -> transfer(url, null)).collect(Collectors.toList());
    }

    /** 同 batchDownloadAndUpload，文件名用给定的 fileName */
    public List<Map<String, Object>> batchDownloadAndUploadWithName(List<Map<String, String>> files) {
        return files.stream().map(f -> transfer(f.get("url"), f.get("fileName"))).collect(Collectors.toList());
    }

    /** 申请设备码 */
    public Map<String, Object> requestDeviceCode() {
        JSONObject body = new JSONObject();
        body.put("clientId", ErStdConfig.get("outlook.clientId"));
        body.put("scope", "mail.read");
        // The device request sends the configured client id and the mail.read scope.
        JSONObject code = ErHttpClient.postJson(ErStdConfig.get("outlook.authority") + "/device", body);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("deviceCode", code.get("device_code"));
        result.put("userCode", code.get("user_code"));
        result.put("verificationUri", code.get("verification_uri"));
        result.put("interval", code.get("interval"));
        result.put("expiresIn", code.get("expires_in"));
        return result;
    }

    /** 每隔 interval 秒（默认 5）轮询令牌，授权待定时继续，授权后保存当前用户的令牌 */
    public Map<String, Object> pollForToken(String deviceCode, Integer interval) {
        JSONObject grant = new JSONObject();
        grant.put("grantType", "device_code");
        grant.put("deviceCode", deviceCode);
        JSONObject token = requestToken(grant);
        // requestToken throws on every error except authorization_pending, so the loop ends only
        // when tokens arrive, another error is thrown, or the thread is interrupted.
        while (token.containsKey("error")) {
            try {
                // interval is in seconds; with null it waits 5000 ms between polls.
                Thread.sleep((interval == null ? 5 : interval) * 1000L);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the sign-in is aborted.
                Thread.currentThread().interrupt();
                throw new KDBizException("Mailbox sign-in interrupted");
            }
            token = requestToken(grant);
        }
        return tokenResult("authorized", token);
    }

    /** 以刷新令牌换取新的访问令牌 */
    public Map<String, Object> refreshToken() {
        // Needs an existing token row and throws if the user never signed in.
        return tokenResult("refreshed", refresh(storedToken()));
    }

    private static Map<String, Object> tokenResult(String flag, JSONObject token) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(flag, true);
        result.put("expiresIn", token.get("expires_in"));
        return result;
    }

    /** 请求令牌并保存；授权待定时原样返回，其它错误抛出 */
    private static JSONObject requestToken(JSONObject grant) {
        // Adds the client id to the caller's grant object, so the same grant can be resent by
        // pollForToken unchanged.
        grant.put("clientId", ErStdConfig.get("outlook.clientId"));
        JSONObject token = ErHttpClient.send("POST", ErStdConfig.get("outlook.authority") + "/token",
                Collections.singletonMap("Content-Type", "application/json"), grant.toJSONString()).json();
        String error = token.getString("error");
        // authorization_pending is returned to the caller; any other error aborts with the
        // server's message.
        if (error != null && !"authorization_pending".equals(error)) {
            throw new KDBizException(token.getString("message"));
        }
        if (error == null) {
            long userId = RequestContext.get().getCurrUserId();
            DynamicObject[] rows = tokenRows();
            // The first stored row of the user is updated in place, so repeated sign-ins do not
            // add rows.
            DynamicObject row = rows.length > 0 ? rows[0] : BusinessDataServiceHelper.newDynamicObject("er_outlooktoken");
            row.set("user", userId);
            row.set("accesstoken", token.getString("access_token"));
            row.set("refreshtoken", token.getString("refresh_token"));
            // Expiry is saved as epoch milliseconds; expires_in 3600 gives now plus 3,600,000.
            row.set("expiresat", System.currentTimeMillis() + token.getLongValue("expires_in") * 1000);
            SaveServiceHelper.save(new DynamicObject[]{row});
            logger.info("Mailbox tokens of user {} stored, {} ({})", userId, grant.getString("grantType"), token.get("expires_in"));
        }
        return token;
    }

    private static DynamicObject[] tokenRows() {
        return BusinessDataServiceHelper.load("er_outlooktoken",
                new QFilter[]{new QFilter("user.id", "=", RequestContext.get().getCurrUserId())});
    }

    private static DynamicObject storedToken() {
        DynamicObject[] rows = tokenRows();
        if (rows.length == 0) {
            throw new KDBizException("Mailbox not signed in: call /outlook/auth first");
        }
        return rows[0];
    }

    private static JSONObject refresh(DynamicObject row) {
        JSONObject grant = new JSONObject();
        grant.put("grantType", "refresh_token");
        grant.put("refreshToken", row.getString("refreshtoken"));
        return requestToken(grant);
    }

    /** 访问邮箱；访问令牌过期时先刷新一次 */
    private static JSONObject graph(String pathAndQuery) {
        DynamicObject row = storedToken();
        // A stored expiry at or before now triggers one refresh, which also saves the new tokens;
        // the refreshed access token is used for this call.
        String token = row.getLong("expiresat") > System.currentTimeMillis()
                ? row.getString("accesstoken") : refresh(row).getString("access_token");
        ErHttpClient.Response response = ErHttpClient.send("GET", ErStdConfig.get("outlook.graph") + pathAndQuery,
                Collections.singletonMap("Authorization", "Bearer " + token), null);
        // Any status other than 200 throws with the response text.
        if (response.status != 200) {
            throw new KDBizException("Mailbox call failed with HTTP " + response.status + ": " + response.text());
        }
        return response.json();
    }

    private static JSONArray unread(String keyword, Integer scanCount) {
        try {
            // A null scanCount scans the 50 most recent mails; the keyword is URL-encoded as UTF-8
            // into the query string.
            return graph("/messages?unread=true&top=" + (scanCount == null ? 50 : scanCount)
                    + "&search=" + URLEncoder.encode(keyword, "UTF-8")).getJSONArray("messages");
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static List<Map<String, Object>> pick(JSONArray mails, String... keys) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object mail : mails) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String key : keys) {
                // Keys missing from a mail become null values, so every row has all requested
                // keys.
                row.put(key, ((JSONObject) mail).get(key));
            }
            rows.add(row);
        }
        return rows;
    }

    private static Map<String, Object> transfer(String url, String fileName) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("url", url);
        // The result is filled with defaults first, so a failed transfer still returns every key,
        // with success false and the exception message.
        result.put("success", false);
        result.put("fileName", fileName);
        result.put("fileUrl", null);
        result.put("message", null);
        try {
            // A given non-empty name wins; otherwise the name is derived from the URL.
            String name = StringUtils.isNotEmpty(fileName) ? fileName : ErHttpClient.fileName(url);
            result.put("fileName", name);
            result.put("fileUrl", FileServiceHelper.upload(name, ErHttpClient.fetch(url)));
            result.put("success", true);
        } catch (RuntimeException e) {
            result.put("message", e.getMessage());
        }
        return result;
    }
}
