/*
 * Tests the invoice billing pool: invoices are pooled by serial number, then pools are queried,
 * clarified, audited and turned into reimbursement bills that draw down linked apply bills. The
 * pool helper returns pool ids as a JSON array string that reimburse passes straight into its
 * request, so both helpers run through the real controller. Later tests depend on the pool
 * amounts: FP00000001 pools 555.00, FP00000002 1280.00 and FP00000003 86.00. Dedup and direct
 * service calls are tested without the controller as well.
 */
package kd.fi.er.webapi.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceHelper;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.TestSupport;
import kd.fi.er.business.ai.service.InvoiceOpenApiService;
import kd.fi.er.business.ai.service.dto.*;
import kd.fi.er.webapi.invoice.orchestration.ReimburseDedupHelper;

class BillingPoolTest {
    private final InvoiceOpenApiController controller = new InvoiceOpenApiController();

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.server();
        TestSupport.signIn(2002);
    }

    private static <T> T req(Class<T> type, String json) {
        return JSON.parseObject(json, type);
    }

    private static DynamicObject load(Object id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Builds the invoiceItems list by hand; a null bizItem is written as bizItemId:null, so the
     * pool is left without a business item.
     */
    private String pool(String bizItem, String... serialNos) {
        StringBuilder items = new StringBuilder();
        for (String s : serialNos) {
            items.append(items.length() == 0 ? "" : ",").append("{serialNo:'").append(s).append("',bizItemId:").append(bizItem).append('}');
        }
        InvoiceToPoolResultDTO r = controller.transformToPool(req(InvoiceToPoolReqModel.class, "{invoiceItems:[" + items + "]}")).getData();
        return JSON.toJSONString(r.getPoolList().stream().map(p -> p.getPoolId()).toArray());
    }

    private CustomApiResult<BillingPoolReimburseResultDTO> reimburse(String pools, String refs) {
        return controller.billingPoolToReimburse(req(BillingPoolReimburseReqModel.class,
                "{targetEntityId:'er_tripreimbursebill',billingPoolIds:" + pools + ",applyBillRefs:" + refs + "}"));
    }

    @Test
    void createPoolPoolsEachInvoice() {
        InvoiceToPoolResultDTO r = controller.transformToPool(req(InvoiceToPoolReqModel.class,
                "{invoiceItems:[{serialNo:'FP00000001',bizItemId:20001}],invoiceFrom:'upload'}")).getData();
        DynamicObject pool = load(r.getPoolList().get(0).getPoolId(), "er_billingpool");
        // The four fields are joined into one string: status A, cost company 1001, balance 555.00,
        // applier 2002.
        assertEquals("A1001555.002002", pool.getString("status") + pool.getLong("costcompany") + pool.getBigDecimal("balance") + pool.getLong("applier"));
    }

    /**
     * The first item is accepted and the other two are refused, one by the strict repeat rule and
     * one as not found, yet no pool row exists, so one refusal rolls back the whole batch.
     */
    @Test
    void oneRefusedItemPoolsNothing() {
        CustomApiResult<InvoiceToPoolResultDTO> r = controller.transformToPool(req(InvoiceToPoolReqModel.class,
                "{invoiceItems:[{serialNo:'FP00000001'},{serialNo:'FP00000007'},{serialNo:'FP09999999'}]}"));
        assertEquals("[true,false,false]", JSON.toJSONString(r.getData().getPoolList().stream().map(p -> p.getSuccess()).toArray()));
        assertTrue(r.getMessage().contains("FP00000007: blocked by strict rule 重复报销") && r.getMessage().contains("FP09999999: not found"));
        assertEquals(0, BusinessDataServiceHelper.load("er_billingpool", null).length);
    }

    /**
     * Both invoices are pooled, but the serialNos and status filters leave only FP00000002, with
     * original balance 1280.00.
     */
    @Test
    void queryPoolGivesCallersPools() {
        pool("20001", "FP00000001", "FP00000002");
        List<InvoiceToPoolResultDTO.PoolInfoDTO> list = controller.queryPool(req(PoolQueryReqModel.class, "{serialNos:['FP00000002'],status:'A'}")).getData();
        assertEquals("1:1280.00", list.size() + ":" + list.get(0).getOriBalanceAmount());
    }

    /**
     * A pool without a business item is offered candidates 20003 and 20004 for clarification, and
     * the chosen one is stored.
     */
    @Test
    void clarifyAndUpdateBizItem() {
        Long id = JSON.parseArray(pool(null, "FP00000004"), Long.class).get(0);
        List<BillingPoolClarifyResultDTO> list = controller.queryPoolForClarify(new BillingPoolClarifyQueryReqModel()).getData();
        assertEquals("[20003,20004]", JSON.toJSONString(list.get(0).getCandidates().stream().map(b -> b.getBizItemId()).toArray()));
        assertTrue(controller.updatePoolBizItem(req(BillingPoolUpdateBizItemReqModel.class, "{poolId:" + id + ",bizItemId:20003}")).isStatus());
        assertEquals(20003L, load(id, "er_billingpool").getLong("bizitem"));
    }

    @Test
    void auditPoolMovesAToC() {
        // Stripping non-digits from a one-element array such as [123] leaves the id; this only
        // works for a single pool.
        String id = pool("20001", "FP00000001").replaceAll("\\D", "");
        // Passing the same id twice succeeds once and fails once, because after the first audit
        // the pool is no longer in A; it ends in C.
        List<BillingPoolAuditResultDTO> r = controller.auditPool(req(BillingPoolAuditReqModel.class, "{poolIds:[" + id + "," + id + "]}")).getData();
        assertEquals("[true,false]", JSON.toJSONString(r.stream().map(a -> a.getSuccess()).toArray()));
        assertEquals("C", load(id, "er_billingpool").getString("status"));
    }

    @Test
    void billingPoolToReimburseSavesBillAndUsesPools() {
        String pools = pool("20001", "FP00000001", "FP00000002");
        BillingPoolReimburseResultDTO r = reimburse(pools, "[]").getData();
        DynamicObject bill = load(r.getBillId(), "er_tripreimbursebill");
        // Status A, total 1835.00 (555.00 + 1280.00) and bizitem 20001 are joined into one string;
        // the snapshot holds one expense row per pool.
        assertEquals("A1835.0020001", bill.getString("billstatus") + bill.getBigDecimal("reimburseamount") + bill.getLong("bizitem"));
        assertEquals(2, ((List<?>) r.getBillSnapshot().get("expenseentry")).size());
        DynamicObject pool = load(JSON.parseArray(pools).get(0), "er_billingpool");
        // The used pool records the bill id and a balance of 0, and reusing the same pools is then
        // refused.
        assertEquals(r.getBillId() + "0", pool.getLong("billid") + "" + pool.getBigDecimal("balance"));
        assertFalse(reimburse(pools, "[]").isStatus());
    }

    /**
     * A pool given twice in one request is refused before any pool is tied to a bill, so billid
     * stays null.
     */
    @Test
    void poolGivenTwiceRefused() {
        String id = pool("20001", "FP00000001").replaceAll("\\D", "");
        assertFalse(reimburse("[" + id + "," + id + "]", "[]").isStatus());
        assertEquals(null, load(id, "er_billingpool").get("billid"));
    }

    /**
     * The first call makes a bill from FP00000001 against apply bill 50001. The edit call adds the
     * FP00000003 pool to that bill and draws only the added 86 from 50001, not the bill's full
     * total again.
     */
    @Test
    void editModeDrawsWhatTheBillStillNeeds() {
        Long billId = reimburse(pool("20001", "FP00000001"), "[50001]").getData().getBillId();
        BillingPoolReimburseResultDTO r = controller.billingPoolToReimburse(req(BillingPoolReimburseReqModel.class, "{targetEntityId:"
                + "'er_tripreimbursebill',billId:" + billId + ",billingPoolIds:" + pool("20002", "FP00000003") + ",applyBillRefs:[50001]}")).getData();
        assertEquals(86, ((BigDecimal) r.getDrawApplyResults().get(0).get("amount")).intValue());
    }

    @Test
    void applyBillsDrawnDownInOrder() {
        // The 1835.00 total is drawn in the given order: 800 from 90001, 1035.00 from 50001, and 0
        // from the repeated 90001, so the draws add up to the total. Only two link rows are
        // written for the three refs.
        List<Map<String, Object>> draws = reimburse(pool("20001", "FP00000001", "FP00000002"), "[90001,50001,90001]").getData().getDrawApplyResults();
        assertEquals("[800,1035.00,0]", JSON.toJSONString(draws.stream().map(d -> d.get("amount")).toArray()));
        assertEquals(2, BusinessDataServiceHelper.load("botp_link", null).length);
    }

    /**
     * After markInflight a check refuses with 9999; after clearInflight a check passes; after
     * cacheSlowResult a check answers the cached data with 0000. The shared result object r is
     * updated by each check.
     */
    @Test
    void dedupRefusesInFlightAndAnswersCachedResult() {
        ReimburseDedupHelper dedup = new ReimburseDedupHelper();
        CustomApiResult<BillingPoolReimburseResultDTO> r = new CustomApiResult<>();
        dedup.markInflight("E");
        assertTrue(dedup.checkAndMarkCooldown("E", r));
        assertEquals("9999", r.getErrorCode());
        dedup.clearInflight("E");
        assertFalse(dedup.checkAndMarkCooldown("E", r));
        dedup.cacheSlowResult("E", new BillingPoolReimburseResultDTO());
        assertTrue(dedup.checkAndMarkCooldown("E", r) && r.getData() != null);
        assertEquals("0000", r.getErrorCode());
    }

    @Test
    void createPoolAndReimburseBindsAttachment() {
        String url = FileServiceHelper.upload("行程单.txt", "行程".getBytes(StandardCharsets.UTF_8));
        // immediateReim creates the daily reimbursement at once for 86.00, and the uploaded file
        // is stored as an attachment of er_billingpool under its uploaded name.
        InvoiceToPoolAndReimburseResultDTO r = controller.createPoolAndReimburse(req(InvoiceToPoolAndReimburseReqModel.class,
                "{targetEntityId:'er_dailyreimbursebill',immediateReim:true,invoiceItems:[{serialNo:'FP00000003',bizItemId:20002}],attachmentFileUrls:['" + url + "']}")).getData();
        assertEquals(new BigDecimal("86.00"), load(r.getBillId(), "er_dailyreimbursebill").getBigDecimal("reimburseamount"));
        DynamicObject attachment = BusinessDataServiceHelper.load("bos_attachment", null)[0];
        assertEquals("er_billingpool", attachment.getString("entity"));
        assertEquals("行程单.txt", attachment.getString("name"));
    }

    @Test
    void uploadAndReimburseFromFiles() {
        String[] urls = new String[2];
        for (int i = 0; i < 2; i++) {
            // Each file is a train invoice of 100 + i, that is 100 and 101, so the bill totals
            // 201, and each file becomes one attachment.
            urls[i] = FileServiceHelper.upload("p.json", ("{invoiceType:'train',invoiceCode:'',invoiceNo:'P90" + i + "',totalAmount:10"
                    + i + "}").getBytes(StandardCharsets.UTF_8));
        }
        UploadAndReimburseResponse r = controller.uploadAndReimburse(req(UploadAndReimburseRequest.class, "{targetEntityId:'er_tripreimbursebill',"
                + "immediateReim:true,billInvoice:{fileList:[{fileUrl:'" + urls[0] + "'},{fileUrl:'" + urls[1] + "'}]}}")).getData();
        assertEquals("SUCCESS", r.getStatus());
        assertEquals(new BigDecimal("201"), load(r.getReimburseResult().getBillId(), "er_tripreimbursebill").getBigDecimal("reimburseamount"));
        assertEquals(2, BusinessDataServiceHelper.load("bos_attachment", null).length);
    }

    /**
     * Uploading FP00000007 is first blocked by verification. Once it is pooled for the caller with
     * complianceChecked, pooling it again for applier 2003 fails, and the same upload then
     * succeeds and uses the caller's existing pool, which now carries the new bill id.
     */
    @Test
    void strictRepeatPassesForCallersPoolWithBalance() {
        UploadAndReimburseRequest request = req(UploadAndReimburseRequest.class,
                "{targetEntityId:'er_tripreimbursebill',immediateReim:true,billInvoice:{serialNos:['FP00000007'],costCompanyId:1001}}");
        assertEquals("VERIFY_BLOCKED", controller.uploadAndReimburse(request).getData().getStatus());
        String model = "{invoiceItems:[{serialNo:'FP00000007'}],complianceChecked:true";
        InvoiceOpenApiService service = new InvoiceOpenApiService();
        Long poolId = service.transformInvoiceToPool(req(InvoiceToPoolReqModel.class, model + "}")).getPoolList().get(0).getPoolId();
        assertFalse(service.transformInvoiceToPool(req(InvoiceToPoolReqModel.class, model + ",applierId:2003}")).getSuccess());
        UploadAndReimburseResponse r = controller.uploadAndReimburse(request).getData();
        assertEquals("SUCCESS", r.getStatus());
        assertEquals(r.getReimburseResult().getBillId(), (Long) load(poolId, "er_billingpool").getLong("billid"));
    }
}
