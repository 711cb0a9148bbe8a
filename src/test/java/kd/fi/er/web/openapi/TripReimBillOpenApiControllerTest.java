/*
 * Checks the trip reimbursement open API end to end: each test signs in as 2002, calls one or two
 * controller endpoints with fastjson bodies, then reloads the bill or the pushed bill to see what
 * was stored. Field changes open a page whose pageId later calls reuse, so edits made through one
 * call are still present when a later call saves that page. Bill 52001 is used as the editable
 * bill and 52002 as the audited source for pushes.
 */
package kd.fi.er.web.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.TestSupport;

/**
 * The controller is created once per test instance, and JUnit makes a new instance for each test,
 * so no controller state carries between tests.
 */
class TripReimBillOpenApiControllerTest {
    private final TripReimBillOpenApiController controller = new TripReimBillOpenApiController();

    /**
     * Each test depends on the signed-in user, since the payee and the applier defaults come from
     * whoever is signed in.
     */
    @BeforeEach
    void setUp() {
        TestSupport.signIn(2002);
    }

    /**
     * Every endpoint returns CustomApiResult<Object>, so the map is reached by an unchecked cast;
     * a non-map payload would fail here with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(CustomApiResult<Object> result) {
        return (Map<String, Object>) result.getData();
    }

    /**
     * Reloads from storage on each call, so assertions see what was saved rather than a cached
     * object.
     */
    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "er_tripreimburse_cardgrid");
    }

    /**
     * The first call opens a page from billId and reports every field the applier change cascaded
     * to: org and cost department move to 1021, company and cost company to 1002. The second call
     * reuses that pageId to edit expense row 1, and the head reimburseamount comes back as changed
     * as well, at 1500.
     */
    @Test
    void fieldChangeLinksApplierAndRowAmount() {
        Map<String, Object> applier = data(controller.fieldChange(JSON.parseObject(
                "{\"billId\":52001,\"fieldKey\":\"applier\",\"value\":2004}")));
        assertEquals("{applier=2004, org=1021, company=1002, costdept=1021, costcompany=1002}",
                applier.get("changed").toString());
        Map<String, Object> row = data(controller.fieldChange(JSON.parseObject("{\"pageId\":\"" + applier.get("pageId")
                + "\",\"entryKey\":\"expenseentry\",\"rowIndex\":1,\"fieldKey\":\"amount\",\"value\":700}")));
        assertEquals("{expenseentry[1].amount=700, reimburseamount=1500}", row.get("changed").toString());
    }

    @Test
    void saveByPageKeepsPageModel() {
        String pageId = (String) data(controller.fieldChange(JSON.parseObject(
                "{\"billId\":52001,\"fieldKey\":\"description\",\"value\":\"改\"}"))).get("pageId");
        Map<String, Object> saved = data(controller.saveData(JSON.parseObject(
                "{\"pageId\":\"" + pageId + "\",\"head\":{\"triptype\":\"global\"}}")));
        assertEquals(52001L, saved.get("billId"));
        assertEquals("改", bill(52001).getString("description"));
        assertEquals("global", bill(52001).getString("triptype"));
    }

    /**
     * Bill 52002 is not in status A, so saving it is refused with error code 500 even with an
     * empty head.
     */
    @Test
    void saveRefusedOutsideStatusA() {
        assertEquals("500", controller.saveData(JSON.parseObject("{\"billId\":52002,\"head\":{}}")).getErrorCode());
    }

    /**
     * The submitted expense row of 300 becomes the stored reimburseamount, and the bill moves to
     * B; compareTo is used so that scale differences such as 300 against 300.00 do not fail the
     * test.
     */
    @Test
    void submitChecksAndSubmits() {
        Map<String, Object> submitted = data(controller.submitData(JSON.parseObject(
                "{\"billId\":52001,\"expenseentry\":[{\"bizitem\":20001,\"amount\":300}]}")));
        assertEquals(true, submitted.get("success"));
        assertEquals("B", bill(52001).getString("billstatus"));
        assertEquals(0, new BigDecimal(300).compareTo(bill(52001).getBigDecimal("reimburseamount")));
    }

    /**
     * Pushing audited bill 52002 creates a payment bill paying 2000 to the signed-in 2002 and sets
     * the source bill to D.
     */
    @Test
    void pushPaymentMovesSourceToAwaitingPayment() {
        Map<String, Object> pushed = data(controller.pushPaymentBill(JSON.parseObject("{\"sourceBillId\":52002}")));
        DynamicObject pay = BusinessDataServiceHelper.loadSingle(pushed.get("billId"), "cas_paybill");
        assertEquals(2002L, pay.getLong("payee"));
        assertEquals(0, new BigDecimal(2000).compareTo(pay.getBigDecimal("amount")));
        assertEquals("D", bill(52002).getString("billstatus"));
    }

    @Test
    void pushAgentPay() {
        Map<String, Object> pushed = data(controller.pushAgentPayBill(JSON.parseObject("{\"sourceBillId\":52002}")));
        assertEquals("er_agentpaybill", pushed.get("entityId"));
        assertTrue(((String) pushed.get("billNo")).startsWith("DF"));
    }

    /**
     * Bill 52001 has not been audited, so the push is refused and the message names status C as
     * the one that is allowed.
     */
    @Test
    void pushRefusedForBillNotAudited() {
        CustomApiResult<Object> result = controller.pushPaymentBill(JSON.parseObject("{\"sourceBillId\":52001}"));
        assertTrue(result.getMessage().contains("only audited (C)"));
    }
}
