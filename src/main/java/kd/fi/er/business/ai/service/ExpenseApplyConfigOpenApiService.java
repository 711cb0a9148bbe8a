/*
 * Builds the defaults for a new expense application. It starts from getApplierInfo, and only when
 * that succeeds does it add the currency of a new data object for the user. It also adds the
 * expense item candidates of the applier's company as id, number and name maps.
 */
package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/** 费用申请配置查询 OpenAPI 服务 */
public class ExpenseApplyConfigOpenApiService implements Serializable {

    /** 用户新建费用申请单所需的申请人、部门、公司、币别和该公司可用的费用项目；无任职部门时 success 为 false */
    public Map<String, Object> queryExpenseApplyConfig(Long userId) {
        Map<String, Object> result = ChangeApplierOpenApiService.getApplierInfo(userId);
        if (Boolean.TRUE.equals(result.get("success"))) {
            result.put("currency", CoreBaseBillServiceHelper.createNewData(userId).get("currency"));
            List<Map<String, Object>> items = new ArrayList<>();
            // getCandidates gets no extra filters here, so enabled items of this company or of no
            // company are all listed.
            for (DynamicObject item : BaseDataOpenApiService.getCandidates("er_expenseitemedit",
                    (Long) result.get("companyId"))) {
                items.add(BaseDataOpenApiService.toMap(item));
            }
            result.put("expenseItems", items);
        }
        return result;
    }
}
