/*
 * Drives the expense application controller as user 2002 through save, submit, unsubmit,
 * invalidate and push to reimbursement, and loads the stored bills back to check them. Each test
 * reloads data.json first, so bills created in one test are not seen by the next.
 */
package kd.fi.er.web.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.TestSupport;

class DailyApplyBillOpenApiControllerTest {

    /**
     * Two rows of 120.5 and 300, so a bill saved from this card should total 420.5.
     */
    private static final String CARD = "{\"head\":{\"description\":\"客户拜访\"},"
            + "\"expenseentry\":[{\"expenseitem\":4002,\"amount\":120.5},{\"expenseitem\":4003,\"amount\":300}]}";

    private final DailyApplyBillOpenApiController controller = new DailyApplyBillOpenApiController();

    @BeforeEach
    void signIn() {
        TestSupport.signIn(2002L);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(CustomApiResult<Object> result) {
        return (Map<String, Object>) result.getData();
    }

    private static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }

    @Test
    void saveCreatesASavedBillForTheCallerWithTheSumOfItsRows() {
        Object id = data(controller.saveData(json(CARD))).get("billId");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "er_dailyapplybill");
        // Saving leaves status A and fills org 1012 and cost company 1001, though the card names
        // neither.
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(1012L, bill.getLong("org"));
        assertEquals(1001L, bill.getLong("costcompany"));
        // compareTo is used rather than equals, so a stored scale such as 420.50 still matches.
        assertEquals(0, new BigDecimal("420.5").compareTo(bill.getBigDecimal("applyamount")));
        // Saving again with the id replaces the rows, so the total becomes 99 rather than 420.5
        // plus 99.
        controller.saveData(json("{\"head\":{\"id\":" + id + "},\"expenseentry\":[{\"expenseitem\":4002,\"amount\":99}]}"));
        assertEquals(0, new BigDecimal("99").compareTo(BusinessDataServiceHelper.loadSingle(id, "er_dailyapplybill").getBigDecimal("applyamount")));
    }

    @Test
    void submitSavesAndSubmitsThenTheProcessShowsThePendingApprover() {
        Object id = data(controller.submitData(json(CARD))).get("billId");
        // B is the submitted status.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(id, "er_dailyapplybill").getString("billstatus"));
        CustomApiResult<Object> process = new CommonQueryOpenApiController()
                .queryProcessInfo(json("{\"formId\":\"er_dailyapplybill\",\"id\":" + id + "}"));
        // Error codes are strings here: 200 for success and 500 for refusal.
        assertEquals("200", process.getErrorCode());
        // A submitted bill has exactly one process record and a named pending approver.
        assertEquals(1, ((List<?>) data(process).get("records")).size());
        assertEquals("王五", ((Map<?, ?>) data(process).get("pendingApprover")).get("name"));
    }

    @Test
    void processOfABillNeverSubmittedIsRefused() {
        Object id = data(controller.saveData(json(CARD))).get("billId");
        CustomApiResult<Object> process = new CommonQueryOpenApiController()
                .queryProcessInfo(json("{\"formId\":\"er_dailyapplybill\",\"id\":" + id + "}"));
        // A bill that was only saved has no process, so the query answers 500.
        assertEquals("500", process.getErrorCode());
    }

    @Test
    void unsubmitAndInvalidMoveTheStatus() {
        Object id = data(controller.submitData(json(CARD))).get("billId");
        assertEquals("200", controller.unsubmitData(json("{\"id\":" + id + "}")).getErrorCode());
        assertEquals("200", controller.invalidData(json("{\"id\":" + id + "}")).getErrorCode());
        // Unsubmitting and then invalidating leaves the bill in status E.
        assertEquals("E", BusinessDataServiceHelper.loadSingle(id, "er_dailyapplybill").getString("billstatus"));
    }

    @Test
    void pushReimburseCopiesTheRowsOnce() {
        // Bill 50001 comes from data.json, and pushing it yields two rows totalling 1500.
        Map<String, Object> pushed = data(controller.pushReimburse(json("{\"id\":50001}")));
        DynamicObject target = BusinessDataServiceHelper.loadSingle(pushed.get("billId"), "er_dailyreimbursebill");
        assertEquals(2, target.getDynamicObjectCollection("expenseentry").size());
        assertEquals(0, new BigDecimal("1500").compareTo(target.getBigDecimal("reimburseamount")));
        assertEquals("A", target.getString("billstatus"));
        // A second push of the same application is refused, so its rows are copied only once.
        assertTrue(controller.pushReimburse(json("{\"id\":50001}")).getMessage().contains("already been pushed"));
    }

    @Test
    void rulesRefuseMissingFieldsChangesOutsideSavedAndWrongStatuses() {
        // The refused submit still returns a bill id in its data, and the next steps use that id.
        CustomApiResult<Object> refused = controller.submitData(json("{\"head\":{},\"expenseentry\":[{\"amount\":0}]}"));
        assertEquals("500", refused.getErrorCode());
        assertTrue(refused.getMessage().contains("description is required"));
        // One message carries both rule failures, the one on the head and the one on the row.
        assertTrue(refused.getMessage().contains("needs an expense item and an amount > 0"));
        Object savedId = data(refused).get("billId");
        // Unsubmit needs status B, and the refused bill was never submitted.
        assertTrue(controller.unsubmitData(json("{\"id\":" + savedId + "}")).getMessage().contains("needs status B"));
        CustomApiResult<Object> update = controller.saveData(json("{\"head\":{\"id\":50001,\"description\":\"x\"}}"));
        // Bill 50001 is not in status A in data.json, so changing it is refused.
        assertTrue(update.getMessage().contains("only saved (A) bills can be changed"));
    }
}
