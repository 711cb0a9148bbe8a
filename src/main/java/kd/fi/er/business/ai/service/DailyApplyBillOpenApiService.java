/*
 * Card bill service for the daily expense application entity, adding a push that creates a daily
 * reimbursement bill from an application.
 */
package kd.fi.er.business.ai.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.ErBillServiceHelper;

/** 费用申请单 OpenAPI 服务 */
public class DailyApplyBillOpenApiService extends CardBillOpenApiService {

    private static final Log logger = LogFactory.getLog(DailyApplyBillOpenApiService.class);
    private static final String ENTITY_ID = "er_dailyapplybill";
    private static final String REIMBURSE_ENTITY_ID = "er_dailyreimbursebill";

    public DailyApplyBillOpenApiService() {
        super(ENTITY_ID);
    }

    /** 审核通过的申请单下推费用报销单（每张申请单一次），明细按申请明细带出 */
    public Map<String, Object> pushToReimburse(Long id) {
        logger.info("费用申请单下推费用报销单, id={}", id);
        // The callback adds one target expenseentry row per source row, in source order. Only
        // expenseitem and amount are copied here.
        return ErBillServiceHelper.push(ENTITY_ID, id, REIMBURSE_ENTITY_ID, true, (source, target) -> {
            for (DynamicObject row : source.getDynamicObjectCollection("expenseentry")) {
                DynamicObject newRow = target.getDynamicObjectCollection("expenseentry").addNew();
                newRow.set("expenseitem", row.get("expenseitem"));
                newRow.set("amount", row.get("amount"));
            }
        });
    }
}
