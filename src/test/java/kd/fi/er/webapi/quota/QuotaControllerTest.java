/*
 * Calls the quota controller directly as user 2002. Each test concatenates several JSONPath
 * projections of the result into one string, so a single assertEquals checks values and their
 * order together.
 */
package kd.fi.er.webapi.quota;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import org.junit.jupiter.api.Test;

import kd.fi.er.TestSupport;
import kd.fi.er.business.ai.service.dto.QuotaQueryReqModel;
import kd.fi.er.business.quota.dto.DeptQuotaBatchUpdateReq;

class QuotaControllerTest {

    @Test
    void queryGivesOwnAndMainDeptQuotas() {
        TestSupport.signIn(2002);
        // For item FY001 the caller's own quota must come first with balance 7500, then the main
        // department's with 70000.
        Object rows = new CosmicQuotaController().queryQuota(
                JSON.parseObject("{expenseItemNumbers:['FY001']}", QuotaQueryReqModel.class)).getData();
        assertEquals("[\"user\",\"dept\"][7500,70000]", "" + JSONPath.eval(rows, "$.ownerType") + JSONPath.eval(rows, "$.balance"));
    }

    @Test
    void batchUpdateRefusesAmountBelowUsed() {
        TestSupport.signIn(2002);
        // Two updates for department 1012: item 4001 raised to 120000 and item 4003 set to 5000,
        // which is the amount the test name says is below what is used.
        Object results = new CosmicQuotaController().batchUpdateDeptQuota(JSON.parseArray(
                "[{deptId:1012,expenseItemId:4001,year:2026,amount:120000},{deptId:1012,expenseItemId:4003,year:2026,amount:5000}]",
                DeptQuotaBatchUpdateReq.class)).getData();
        // The first must succeed and the second be refused, and the quotaId projection must yield
        // only [60003].
        assertEquals("[true,false][60003]", "" + JSONPath.eval(results, "$.success") + JSONPath.eval(results, "$.quotaId"));
    }
}
