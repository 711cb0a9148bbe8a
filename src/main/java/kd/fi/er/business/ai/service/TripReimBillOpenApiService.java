/*
 * Handles a trip reimbursement card bill: field edits with linkage, save, submit, and push to
 * payment documents. The edit paths get the bill through model, which uses the open page's model
 * when a pageId is given and otherwise loads the bill for update. triggerFieldChange snapshots the
 * head field values before and after an edit, with references reduced to ids, so it can report
 * every changed field. It also creates a page when none was given, so the caller can reuse the
 * returned pageId. Each public edit method turns a KDBizException into a result with success false
 * and the message.
 */
package kd.fi.er.business.ai.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormPageHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ErBillServiceHelper;

import org.apache.commons.lang3.StringUtils;

/** 差旅报销单 OpenAPI 服务 */
public class TripReimBillOpenApiService {

    /**
     * This entity key is used to load the bill, to create its page and as the push source.
     */
    private static final String ENTITY_ID = "er_tripreimburse_cardgrid";

    /**
     * 字段联动：在表单页面模型（无 pageId 时载入单据新开页面）上设值并执行联动
     *
     * @return success、pageId、changed（值有变化的字段，分录字段记为 entryKey[rowIndex].fieldKey，引用为ID）
     */
    public Map<String, Object> triggerFieldChange(Long billId, String pageId, JSONObject changeData) {
        try {
            DynamicObject model = model(billId, pageId);
            String fieldKey = changeData.getString("fieldKey");
            String entryKey = changeData.getString("entryKey");
            // The snapshot is taken before anything is set, so head fields changed by the linkage
            // below also show up in the diff.
            Map<String, Object> before = headValues(model);
            DynamicObject target = model;
            // A non-empty entryKey means the field is on an entry row, and rowIndex must lie
            // within that collection. With 3 rows, rowIndex 3 fails with "Row 3 of <entryKey> does
            // not exist", which the catch turns into a failure result.
            if (StringUtils.isNotEmpty(entryKey)) {
                Integer rowIndex = changeData.getInteger("rowIndex");
                List<DynamicObject> rows = model.getDynamicObjectCollection(entryKey);
                if (rowIndex == null || rowIndex < 0 || rowIndex >= rows.size()) {
                    throw new KDBizException("Row " + rowIndex + " of " + entryKey + " does not exist");
                }
                target = rows.get(rowIndex);
            }
            // The old and new values are both reduced to primary keys for references, so the
            // comparison and the reported value use ids rather than objects.
            Object old = idOf(target.get(fieldKey));
            target.set(fieldKey, changeData.get("value"));
            Object value = idOf(target.get(fieldKey));
            // Linkage depends on where the field is. An entry amount change recomputes the bill
            // amounts. A head applier change to a different non-null id refills the applier data.
            // A head costdept change sets costcompany to the department's company, or to null when
            // the department is cleared. Any other field gets no linkage.
            if (target != model) {
                if ("amount".equals(fieldKey)) {
                    ErBillServiceHelper.recomputeAmount(model);
                }
            } else if ("applier".equals(fieldKey) && value != null && !value.equals(before.get(fieldKey))) {
                CoreBaseBillServiceHelper.fillApplierData(model, (Long) value);
            } else if ("costdept".equals(fieldKey) && !Objects.equals(value, before.get(fieldKey))) {
                model.set("costcompany", value == null ? null : model.getDynamicObject("costdept").get("company"));
            }
            Map<String, Object> changed = new LinkedHashMap<>();
            // An entry edit is reported under a key such as "expenseentry[2].amount", and only
            // when its value actually changed.
            if (target != model && !Objects.equals(old, value)) {
                changed.put(entryKey + "[" + changeData.getInteger("rowIndex") + "]." + fieldKey, value);
            }
            // A second snapshot, taken after linkage, adds each head field whose value or id
            // differs from the first, including the edited field itself.
            headValues(model).forEach((key, v) -> {
                if (!Objects.equals(v, before.get(key))) {
                    changed.put(key, v);
                }
            });
            if (StringUtils.isEmpty(pageId)) {
                pageId = FormPageHelper.create(ENTITY_ID, model);
            }
            Map<String, Object> result = ErBillServiceHelper.result(true, null);
            result.put("pageId", pageId);
            result.put("changed", changed);
            return result;
        } catch (KDBizException e) {
            return ErBillServiceHelper.result(false, e.getMessage());
        }
    }

    /** 保存卡片并提交（提交校验：申请人、业务事项、金额大于0的明细），页面保持打开 */
    public Map<String, Object> submitBill(Long billId, String pageId, JSONObject card) {
        // The card is applied, then saved, then checked and submitted. Only the submit result is
        // returned, and any KDBizException along the way yields a failure result.
        try {
            DynamicObject bill = apply(billId, pageId, card);
            ErBillServiceHelper.saveResult(bill);
            return ErBillServiceHelper.checkAndSubmit(bill);
        } catch (KDBizException e) {
            return ErBillServiceHelper.result(false, e.getMessage());
        }
    }

    /** 保存卡片（仅暂存状态），页面保持打开 */
    public Map<String, Object> saveBill(Long billId, String pageId, JSONObject card) {
        try {
            return ErBillServiceHelper.saveResult(apply(billId, pageId, card));
        } catch (KDBizException e) {
            return ErBillServiceHelper.result(false, e.getMessage());
        }
    }

    /** 审核通过的报销单下推付款单（一次），报销单转为等待付款 */
    public Map<String, Object> pushPaymentBill(Long sourceBillId) {
        return push(sourceBillId, "cas_paybill");
    }

    /** 审核通过的报销单下推代发处理单（一次），报销单转为等待付款 */
    public Map<String, Object> pushAgentPayBill(Long sourceBillId) {
        return push(sourceBillId, "er_agentpaybill");
    }

    /**
     * The callback copies the applier to payee and reimburseamount to amount, then sets the source
     * status and saves the source inside the push, so the status change is stored along with it.
     */
    private static Map<String, Object> push(Long sourceBillId, String targetEntity) {
        return ErBillServiceHelper.push(ENTITY_ID, sourceBillId, targetEntity, true, (source, target) -> {
            target.set("payee", source.get("applier"));
            target.set("amount", source.get("reimburseamount"));
            source.set("billstatus", "D");
            SaveServiceHelper.save(new DynamicObject[]{source});
        });
    }

    /** 页面模型或载入的单据；已保存的单据须为暂存状态 */
    private static DynamicObject model(Long billId, String pageId) {
        // Without a pageId, the bill is loaded by id for update. With a pageId, the page model is
        // used; if it already has a primary key, loadForUpdate is called only for its check, its
        // return value is discarded, and the page model is still returned.
        if (StringUtils.isEmpty(pageId)) {
            return ErBillServiceHelper.loadForUpdate(ENTITY_ID, billId);
        }
        DynamicObject model = ErBillServiceHelper.pageModel(pageId);
        if (model.getPkValue() != null) {
            ErBillServiceHelper.loadForUpdate(ENTITY_ID, (Long) model.getPkValue());
        }
        return model;
    }

    private static DynamicObject apply(Long billId, String pageId, JSONObject card) {
        DynamicObject bill = model(billId, pageId);
        ErBillServiceHelper.applyCard(bill, card);
        return bill;
    }

    /**
     * Collects every field whose type is not "entry", in the entity's field order, with reference
     * values reduced to ids by idOf.
     */
    private static Map<String, Object> headValues(DynamicObject bill) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (FieldProp field : bill.getDataEntityType().getFields()) {
            if (!"entry".equals(field.getType())) {
                values.put(field.getKey(), idOf(bill.get(field.getKey())));
            }
        }
        return values;
    }

    /**
     * A reference object becomes its primary key; any other value, including null, is returned
     * unchanged.
     */
    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
