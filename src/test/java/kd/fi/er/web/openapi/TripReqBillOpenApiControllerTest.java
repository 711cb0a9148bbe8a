/*
 * Drives the trip request open API through its life cycle: save, submit, unsubmit, invalidate,
 * process query, change push, loan push, merge into a reimbursement and automatic reimbursement.
 * Requests are written in fastjson's lenient syntax (unquoted keys, single quotes), and every data
 * call first asserts the expected error code so that a failure shows the server's message. Bill
 * statuses are read back from er_tripreqbill_inter after each step.
 */
package kd.fi.er.web.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.TestSupport;

class TripReqBillOpenApiControllerTest {
    /**
     * One head with a single trip row whose start is before its end, so it passes the submit
     * checks that submitChecksTripRows breaks on purpose.
     */
    private static final String CARD = "{head:{description:'出差',currency:3001},tripentry:"
            + "[{from:'上海',to:'北京',startdate:'2099-01-01',enddate:'2099-01-02',amount:100}]}";
    private final TripReqBillOpenApiController controller = new TripReqBillOpenApiController();

    @BeforeEach
    void setUp() {
        TestSupport.signIn(2002);
    }

    private static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }

    /**
     * Asserting the code before casting gives a readable failure (the result message) rather than
     * a null or cast error further on; passing "500" lets refusal tests reuse the same helper.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(CustomApiResult<Object> result, String code) {
        assertEquals(code, result.getErrorCode(), result.getMessage());
        return (Map<String, Object>) result.getData();
    }

    private static String status(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "er_tripreqbill_inter").getString("billstatus");
    }

    @Test
    void saveCreatesSavedBill() {
        assertEquals("A", status(data(controller.saveData(json(CARD)), "200").get("billId")));
    }

    /**
     * Status runs A, then B after submit, then back to A after unsubmit with the same id.
     */
    @Test
    void submitThenUnsubmit() {
        Object id = data(controller.submitData(json(CARD)), "200").get("billId");
        assertEquals("B", status(id));
        data(controller.unsubmitData(json("{id:" + id + "}")), "200");
        assertEquals("A", status(id));
    }

    /**
     * One row lacks a destination and has its start after its end, and both problems appear in one
     * message, so the checks gather every error before refusing. An empty trip list gets its own
     * message.
     */
    @Test
    void submitChecksTripRows() {
        String message = controller.submitData(json("{head:{description:'x'},tripentry:"
                + "[{from:'上海',startdate:'2099-01-05',enddate:'2099-01-02'}]}")).getMessage();
        assertTrue(message.contains("trip row 1 needs from and to") && message.contains("startdate on or before"), message);
        assertTrue(controller.submitData(json("{head:{description:'x'},tripentry:[]}")).getMessage().contains("at least one trip row"));
    }

    /**
     * Invalidating a saved bill sets its status to E.
     */
    @Test
    void invalidDropsSavedBill() {
        Object id = data(controller.saveData(json(CARD)), "200").get("billId");
        data(controller.invalidData(json("{id:" + id + "}")), "200");
        assertEquals("E", status(id));
    }

    @Test
    void processListsRecords() {
        assertEquals(2, ((List<?>) data(controller.queryProcessInfo(json("{id:51001}")), "200").get("records")).size());
    }

    /**
     * For user 2002 only bill 51001 is changeable. Pushing a change bill copies its trip rows,
     * with the destination kept, and after that 51001 drops out of the changeable list.
     */
    @Test
    void changeableLeavesOutEndedTripsAndChangedBills() {
        List<?> bills = (List<?>) data(controller.queryChangeableBills(json("{userId:2002}")), "200").get("bills");
        assertEquals(1, bills.size());
        assertEquals(51001L, ((Map<?, ?>) bills.get(0)).get("id"));
        Map<String, Object> pushed = data(controller.pushChangeBill(json("{sourceBillId:51001}")), "200");
        DynamicObject change = BusinessDataServiceHelper.loadSingle(pushed.get("billId"), "er_tripchangebill");
        assertEquals("北京", change.getDynamicObjectCollection("tripentry").get(0).getString("to"));
        assertTrue(((List<?>) data(controller.queryChangeableBills(json("{userId:2002}")), "200").get("bills")).isEmpty());
    }

    /**
     * The first push creates a daily loan bill for 2800; a second push from the same source is
     * refused with 500, so each request gives at most one loan.
     */
    @Test
    void pushLoanOnce() {
        Object id = data(controller.pushLoanBill(json("{sourceBillId:51002}")), "200").get("billId");
        assertEquals(2800, BusinessDataServiceHelper.loadSingle(id, "er_dailyloanbill").getBigDecimal("loanamount").intValue());
        data(controller.pushLoanBill(json("{sourceBillId:51002}")), "500");
    }

    /**
     * Bills 51002 and 51003 merge into one reimbursement with a total of 3400 and three expense
     * rows, the rows of both bills together, with bizitem 20001 on the head.
     */
    @Test
    void pushReimburseMergesRequests() {
        Object id = data(controller.pushReimburse(json("{billIds:[51002,51003]}")), "200").get("billId");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "er_tripreimbursebill");
        assertEquals(3400, bill.getBigDecimal("reimburseamount").intValue());
        assertEquals(3, bill.getDynamicObjectCollection("expenseentry").size());
        assertEquals(20001L, bill.getLong("bizitem"));
    }

    /**
     * Refusals are checked in order: a null id is refused; after 51003 is given another applier
     * (2004), mixing appliers is refused; 51002 alone then succeeds; and pushing it again is
     * refused as already pushed. That order matters because the later steps rely on the saved
     * applier change and on the earlier push.
     */
    @Test
    void pushReimburseRefusals() {
        TestSupport.signIn(2001);
        data(controller.pushReimburse(json("{billIds:[null]}")), "500");
        DynamicObject other = BusinessDataServiceHelper.loadSingle(51003L, "er_tripreqbill_inter");
        other.set("applier", 2004L);
        SaveServiceHelper.save(new DynamicObject[]{other});
        assertTrue(controller.pushReimburse(json("{billIds:[51002,51003]}")).getMessage().contains("more than one applier"));
        data(controller.pushReimburse(json("{billIds:[51002]}")), "200");
        assertTrue(controller.pushReimburse(json("{billIds:[51002]}")).getMessage().contains("already been pushed"));
    }

    /**
     * The same id twice in one request counts as already pushed, and no botp_link rows are
     * written, so the refusal happens before any link is stored.
     */
    @Test
    void pushReimburseRefusesIdGivenTwice() {
        assertTrue(controller.pushReimburse(json("{billIds:[51002,51002]}")).getMessage().contains("already been pushed"));
        assertEquals(0, BusinessDataServiceHelper.load("botp_link", null).length);
    }

    /**
     * With config 5008 left as shipped, two bills are only reported as pending. After its value is
     * saved as "true", the same call reimburses both, and a third call finds nothing left pending.
     */
    @Test
    void queryAndAutoReimburse() {
        assertEquals(2, ((List<?>) data(controller.queryAndAutoReimburse(), "200").get("pendingBills")).size());
        DynamicObject config = BusinessDataServiceHelper.loadSingle(5008L, "er_stdconfig");
        config.set("value", "true");
        SaveServiceHelper.save(new DynamicObject[]{config});
        assertEquals(2, ((List<?>) data(controller.queryAndAutoReimburse(), "200").get("reimbursedBills")).size());
        assertTrue(((List<?>) data(controller.queryAndAutoReimburse(), "200").get("pendingBills")).isEmpty());
    }
}
