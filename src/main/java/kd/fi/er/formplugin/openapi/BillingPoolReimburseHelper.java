/*
 * Turns billing pools into a reimbursement bill. It validates the target and the pools, then fills
 * a new or existing bill with one expense row per pool. It saves the bill, then saves the pools
 * marked as used, and draws the listed expense applications against what the bill still needs. Any
 * KDBizException along the way becomes the result's message, with success left false.
 */
package kd.fi.er.formplugin.openapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ErBillServiceHelper;

/** 账单池生成报销单工具 */
public class BillingPoolReimburseHelper {

    private static final Log logger = LogFactory.getLog(BillingPoolReimburseHelper.class);

    /**
     * Only these three reimbursement entities may be targets; any other id is refused before
     * anything is loaded.
     */
    private static final List<String> TARGETS = Arrays.asList("er_dailyreimbursebill", "er_tripreimbursebill", "er_tripreimburse_cardgrid");

    /**
     * 账单池生成报销单：新单或暂存的已有单据，每个账单池一行费用明细（金额为余额），保存不提交；
     * 账单池余额清零并记下单据；按顺序核销费用申请单，并给出提交校验结果
     */
    public static BillingPoolReimburseResultDTO reimburseFromBillingPool(BillingPoolReimburseReqModel reqModel) {
        BillingPoolReimburseResultDTO result = new BillingPoolReimburseResultDTO();
        result.setSuccess(false);
        if (reqModel == null) {
            result.setMessage("request is null");
            return result;
        }
        String entityId = reqModel.getTargetEntityId();
        result.setEntityId(entityId);
        logger.info("reimburseFromBillingPool entityId={}, billId={}, pools={}", entityId, reqModel.getBillId(), reqModel.getBillingPoolIds());
        try {
            if (!TARGETS.contains(entityId)) {
                throw new KDBizException("Target entity " + entityId + " is not one of " + TARGETS);
            }
            if (reqModel.getBillingPoolIds() == null || reqModel.getBillingPoolIds().isEmpty()) {
                throw new KDBizException("billingPoolIds is required");
            }
            // A set smaller than the list means an id is repeated; letting it through would add
            // the same pool's balance twice.
            if (new HashSet<>(reqModel.getBillingPoolIds()).size() < reqModel.getBillingPoolIds().size()) {
                throw new KDBizException("A pool is given more than once: " + reqModel.getBillingPoolIds());
            }
            List<DynamicObject> pools = new ArrayList<>();
            for (Long poolId : reqModel.getBillingPoolIds()) {
                DynamicObject pool = BusinessDataServiceHelper.loadSingle(poolId, "er_billingpool");
                // A pool qualifies only with a positive balance and no bill recorded, so a pool
                // already turned into a bill cannot be used again.
                if (pool == null || pool.getBigDecimal("balance").signum() <= 0 || pool.get("billid") != null) {
                    throw new KDBizException("Pool " + poolId + " does not exist, has no balance or is already used by a bill");
                }
                pools.add(pool);
            }
            DynamicObject bill;
            // A missing or non-positive bill id creates a new bill for the applier and sets its
            // organisations; otherwise the existing bill is loaded and the rows are appended to
            // its current ones.
            if (reqModel.getBillId() == null || reqModel.getBillId() <= 0) {
                bill = ErBillServiceHelper.newBill(entityId, reqModel.getApplierId());
                CoreBaseBillServiceHelper.setOrg(bill, reqModel.getDeptId(), reqModel.getCompanyId(), reqModel.getCostCompanyId());
            } else {
                bill = ErBillServiceHelper.loadForUpdate(entityId, reqModel.getBillId());
            }
            for (DynamicObject pool : pools) {
                DynamicObject bizItem = pool.getDynamicObject("bizitem");
                DynamicObject row = bill.getDynamicObjectCollection("expenseentry").addNew();
                row.set("bizitem", bizItem);
                row.set("expenseitem", bizItem == null ? null : bizItem.get("expenseitem"));
                // The row takes the pool's whole remaining balance, which is why that balance is
                // set to zero once the bill is saved.
                row.set("amount", pool.getBigDecimal("balance"));
                row.set("serialno", pool.getString("serialno"));
                row.set("pool", pool);
            }
            // A head business item already set is kept; otherwise the first pool's item, in
            // request order, is used.
            if (bill.get("bizitem") == null) {
                bill.set("bizitem", pools.get(0).get("bizitem"));
            }
            ErBillServiceHelper.recomputeAmount(bill);
            // The pools are changed only after the bill save, and they take its key from the saved
            // bill.
            SaveServiceHelper.save(new DynamicObject[]{bill});
            for (DynamicObject pool : pools) {
                pool.set("balance", BigDecimal.ZERO);
                pool.set("billentity", entityId);
                pool.set("billid", bill.getPkValue());
            }
            SaveServiceHelper.save(pools.toArray(new DynamicObject[0]));
            // The draw runs after both saves and reads the reimbursement amount recomputed above,
            // so it includes the rows just added.
            result.setDrawApplyResults(drawApply(bill, reqModel.getApplyBillRefs()));
            result.setSubmitValidate(ErBillServiceHelper.checkSubmit(bill));
            result.setBillId((Long) bill.getPkValue());
            result.setBillNo(bill.getString("billno"));
            result.setSuccess(true);
        } catch (KDBizException e) {
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /** 按顺序核销申请人已审核的费用申请单：每张核销 min(剩余可用额, 单据尚需金额)，记下推关系 */
    private static List<Map<String, Object>> drawApply(DynamicObject bill, List<Long> applyIds) {
        List<Map<String, Object>> results = new ArrayList<>();
        // need is what the bill still lacks: its reimbursement amount minus the application
        // amounts already linked to it, so 1500 with 400 linked leaves 1100.
        BigDecimal need = bill.getBigDecimal("reimburseamount").subtract(applyLinked(new QFilter("targetentity", "=",
                bill.getDataEntityType().getName()).and(new QFilter("targetid", "=", bill.getPkValue()))));
        for (Long applyId : applyIds == null ? Collections.<Long>emptyList() : applyIds) {
            BigDecimal amount = BigDecimal.ZERO;
            String message;
            try {
                DynamicObject apply = ErBillServiceHelper.loadAudited("er_dailyapplybill", applyId);
                if (apply.getLong("applier") != bill.getLong("applier")) {
                    throw new KDBizException("Bill " + apply.getString("billno") + " is not of the applier");
                }
                BigDecimal remaining = apply.getBigDecimal("applyamount").subtract(applyLinked(new QFilter("sourceid", "=", applyId)));
                // Draws the smaller of what the application has left and what the bill needs,
                // never below zero. With 300 left and 1100 needed it draws 300 and need falls to
                // 800; with 800 left and 500 needed it draws 500.
                amount = remaining.min(need).max(BigDecimal.ZERO);
                if (amount.signum() > 0) {
                    ErBillServiceHelper.link("er_dailyapplybill", applyId, bill, amount);
                    need = need.subtract(amount);
                }
                // A zero draw is not an error, but it is reported with a message, as when the
                // application is used up or the bill is already covered.
                message = amount.signum() > 0 ? null : "Nothing drawn: remaining " + remaining + ", bill still needs " + need;
            } catch (KDBizException e) {
                message = e.getMessage();
            }
            // Each requested application yields one row, in request order, whether or not it drew
            // anything.
            Map<String, Object> row = ErBillServiceHelper.result(amount.signum() > 0, message);
            row.put("applyBillId", applyId);
            row.put("amount", amount);
            results.add(row);
        }
        return results;
    }

    /** 费用申请单下推关系的金额合计，按附加条件过滤 */
    private static BigDecimal applyLinked(QFilter filter) {
        // Sums the amounts of push links whose source is an expense application, narrowed by the
        // caller's filter to one target bill or one source application.
        return ErBillServiceHelper.sumAmount(Arrays.asList(BusinessDataServiceHelper.load("botp_link",
                new QFilter[]{new QFilter("sourceentity", "=", "er_dailyapplybill").and(filter)})));
    }
}
