/*
 * Exercises the Outlook mailbox open-API controller against the local test server, which setUp
 * starts before signing in user 2002. Six of the ten tests first run the device-code sign-in
 * through signInMail, so that a token row exists before any mailbox call. token() reads that row
 * back, so tests can check which user owns it and whether its access token changed. Mailbox
 * results are compared by the ordered ids of the returned mails. The two file tests need no
 * mailbox sign-in, only the file service.
 */
package kd.fi.er.webapi.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceHelper;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.TestSupport;
import kd.fi.er.business.ai.service.dto.OutlookAuthCompleteModel;
import kd.fi.er.business.ai.service.dto.OutlookDownloadModel;
import kd.fi.er.business.ai.service.dto.OutlookFileDownloadModel;
import kd.fi.er.business.ai.service.dto.OutlookFileUploadModel;
import kd.fi.er.business.ai.service.dto.OutlookMailReadModel;
import kd.fi.er.business.ai.service.dto.OutlookMailSearchModel;

class OutlookOpenApiControllerTest {
    private final OutlookOpenApiController controller = new OutlookOpenApiController();

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.server();
        TestSupport.signIn(2002);
    }

    /**
     * Feeds the device code from outlookAuth straight into outlookAuthComplete with an interval of
     * 1, and returns the completion map whose "authorized" entry the tests read.
     */
    private Map<String, Object> signInMail() {
        OutlookAuthCompleteModel model = new OutlookAuthCompleteModel();
        model.setDeviceCode((String) controller.outlookAuth().getData().get("deviceCode"));
        model.setInterval(1);
        return controller.outlookAuthComplete(model).getData();
    }

    /**
     * Takes the first row that a load with a null filter returns; the assertions rely on that row
     * being the one signInMail just wrote for the caller.
     */
    private static DynamicObject token() {
        return BusinessDataServiceHelper.load("er_outlooktoken", null)[0];
    }

    private static <T> T model(Class<T> type, String json) {
        return JSON.parseObject(json, type);
    }

    /**
     * Maps each row to its "id" in the order given, so comparing against a list checks both which
     * mails came back and their order.
     */
    private static List<Object> ids(CustomApiResult<List<Map<String, Object>>> result) {
        return Arrays.asList(result.getData().stream().map(m -> m.get("id")).toArray());
    }

    @Test
    void authGivesDeviceCode() {
        // The map value is compared with an Integer 900, so a Long expiresIn would not be equal.
        assertEquals(900, controller.outlookAuth().getData().get("expiresIn"));
    }

    @Test
    void authCompleteStoresCallersTokens() {
        assertEquals(true, signInMail().get("authorized"));
        // The stored token must belong to the user signed in by setUp, not to some fixed account.
        assertEquals(2002L, token().getLong("user"));
    }

    @Test
    void refreshTokenRenewsAccessToken() {
        signInMail();
        String before = token().getString("accesstoken");
        assertEquals(true, controller.refreshToken().getData().get("refreshed"));
        // A refresh that reported success but stored the same access token would fail here.
        assertNotEquals(before, token().getString("accesstoken"));
    }

    @Test
    void mailboxCallsBeforeAuthAreRefused() throws Exception {
        // No signInMail call is made, so there is no token row yet.
        CustomApiResult<?> result = controller.readMails(new OutlookMailReadModel());
        assertEquals("Mailbox not signed in: call /outlook/auth first", result.getMessage());
        // refreshToken must refuse with exactly the same message as readMails.
        assertEquals(result.getMessage(), controller.refreshToken().getMessage());
        // The stub Graph messages endpoint itself answers 401 when it is called directly without a
        // token.
        assertEquals(401, TestSupport.call("GET", "/stub/outlook/graph/messages", null, null).status);
    }

    @Test
    void readMailsGivesNewestFirstAndExpiredTokenIsRefreshedOnce() {
        signInMail();
        DynamicObject row = token();
        // A bogus token that expired a millisecond ago: readMails can only return mails if it
        // renews the token before calling the mailbox.
        row.set("accesstoken", "stale");
        row.set("expiresat", System.currentTimeMillis() - 1);
        SaveServiceHelper.save(new DynamicObject[]{row});
        assertEquals(Arrays.asList("mail-001", "mail-002", "mail-003", "mail-004"), ids(controller.readMails(new OutlookMailReadModel())));
        // Proves the renewed token was saved back to the row, not just used for this one call.
        assertNotEquals("stale", token().getString("accesstoken"));
    }

    @Test
    void searchMailLeavesReadMailsOut() {
        signInMail();
        // Only two mails match the keyword once already-read mails are left out.
        assertEquals(Arrays.asList("mail-001", "mail-002"),
                ids(controller.searchMail(model(OutlookMailSearchModel.class, "{\"keyword\":\"发票\"}"))));
    }

    @Test
    void readMailContentSearchesSender() {
        signInMail();
        // The keyword matches the sender here, and scanCount 3 limits how many mails are looked
        // at; the first hit's body must contain the meeting-notes text.
        Map<String, Object> mail = controller.readMailContent(
                model(OutlookMailSearchModel.class, "{\"keyword\":\"ZHANG\",\"scanCount\":3}")).getData().get(0);
        assertTrue(((String) mail.get("body")).contains("例会的纪要"));
    }

    @Test
    void collectAndRecognizeGivesInvoicesPerMail() {
        signInMail();
        // The cost company is given as a JSON number and bound to the model.
        List<Map<String, Object>> mails = controller.collectAndRecognizeInvoices(model(OutlookDownloadModel.class,
                "{\"keyword\":\"发票\",\"costCompanyId\":1001}")).getData();
        JSONObject invoice = ((List<JSONObject>) mails.get(0).get("invoices")).get(0);
        assertEquals("M0000001", invoice.getString("invoiceNo"));
        // The second matched mail yields a row with two empty lists instead of being dropped.
        assertEquals(Arrays.asList(0, 0), Arrays.asList(((List<?>) mails.get(1).get("invoices")).size(),
                ((List<?>) mails.get(1).get("failed")).size()));
    }

    @Test
    void downloadFileByUrlGoesOnPastBadUrl() {
        // A one-byte file holding 97, so the later download can be checked by its first byte.
        String good = FileServiceHelper.upload("a.txt", new byte[]{97});
        OutlookFileDownloadModel model = new OutlookFileDownloadModel();
        // The bad URL uses port 1, between two copies of the good one; the call must carry on past
        // the failure.
        model.setUrls(Arrays.asList(good, "http://localhost:1/b.txt", good));
        List<Map<String, Object>> rows = controller.downloadAndUploadFiles(model).getData();
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(rows.stream().map(r -> r.get("success")).toArray()));
        // A failed row still reports the file name taken from the last segment of its URL.
        assertEquals("b.txt", rows.get(1).get("fileName"));
        // The third row's copy must hold the same byte as the uploaded original.
        assertEquals(97, FileServiceHelper.download((String) rows.get(2).get("fileUrl"))[0]);
    }

    @Test
    void uploadFileByUrlUsesGivenName() throws Exception {
        // The URL points at the test server's stub verify endpoint; the stored file must take the
        // given name rather than one derived from the URL.
        Map<String, Object> row = controller.uploadFileByUrl(model(OutlookFileUploadModel.class, "{\"files\":[{\"url\":\""
                + TestSupport.server() + "/stub/outlook/auth/verify\",\"fileName\":\"verify.json\"}]}")).getData().get(0);
        assertEquals("verify.json", row.get("fileName"));
        // The stored content is the endpoint's response, which is expected to contain "approved".
        assertTrue(new String(FileServiceHelper.download((String) row.get("fileUrl"))).contains("approved"));
    }
}
