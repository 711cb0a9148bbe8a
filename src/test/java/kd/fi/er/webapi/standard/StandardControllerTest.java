/*
 * Calls each standard and amount query of the standards controller as a given user. at() renders
 * chosen JSONPath projections of the result as one string, so each test needs a single
 * assertEquals. The expected values rely on the fixture data of the test server.
 */
package kd.fi.er.webapi.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import org.junit.jupiter.api.Test;

import kd.fi.er.TestSupport;
import kd.fi.er.business.ai.service.dto.TripStandardQueryModel;

class StandardControllerTest {
    private final CosmicQueryStandardController controller = new CosmicQueryStandardController();

    @Test
    void feeStandardsOfOtherCompaniesAreLeftOut() {
        TestSupport.signIn(2004);
        // User 2004 must see only the fee standard for item 4003; rows of other companies are left
        // out.
        assertEquals("[4003]", at(controller.queryMyFeeStandard().getData(), "expenseItemId"));
    }

    @Test
    void cityWithoutStandardGetsTheDefaultRow() {
        TestSupport.signIn(2002);
        // A city with no row of its own gets the default row, whose hotel limit is 400.
        assertEquals("[400]", at(controller.queryTripStandard(JSON.parseObject("{city:'广州'}", TripStandardQueryModel.class)).getData().getStandards(), "hotel"));
    }

    @Test
    void globalCityGetsItsOwnRow() {
        TestSupport.signIn(2002);
        // The global query must return the city's own row, whose hotel limit is 1500.
        assertEquals("[1500]", at(controller.queryTripStandardGlobal(JSON.parseObject("{city:'东京'}", TripStandardQueryModel.class)).getData().getStandards(), "hotel"));
    }

    @Test
    void employeeAmountKeepsMatchingItems() {
        TestSupport.signIn(2002);
        // The keyword keeps only matching items: the owner's name, item 4001 alone and a balance
        // of 7500.
        assertEquals("李四[4001]7500", at(controller.queryEmployeeAmount("差旅").getData(), "ownerName", "rows.expenseItemId", "balanceAmount"));
    }

    @Test
    void deptAmountSumsMainDeptQuotas() {
        TestSupport.signIn(2002);
        // With a null argument the main department's quotas for items 4001 and 4003 are summed to
        // 120000.
        assertEquals("研发部[4001,4003]120000", at(controller.queryDeptAmount(null).getData(), "ownerName", "rows.expenseItemId", "totalAmount"));
    }

    /**
     * Each path is evaluated from the root "$." and appended as text, so a list prints as
     * [4001,4003] and a null result appends "null".
     */
    private static String at(Object data, String... paths) {
        String found = "";
        for (String path : paths) {
            found += JSONPath.eval(data, "$." + path);
        }
        return found;
    }
}
