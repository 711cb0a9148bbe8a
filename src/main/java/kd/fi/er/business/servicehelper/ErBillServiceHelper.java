/*
 * Shared steps for expense bills held as DynamicObject. save builds a new bill or loads a status-A
 * one, copies a JSON card onto it through applyCard, recomputes the header amount and saves;
 * submit then reloads the bill, runs checkSubmit and calls operate only when no check fails. push
 * merges audited source bills into one new target bill, saves it and writes one botp_link row per
 * source. processInfo reads wf_record rows to list the approval trail. save and push turn
 * KDBizException into a result map with success=false instead of throwing.
 */
package kd.fi.er.business.servicehelper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.FieldProp;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormPageHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据保存、提交校验、操作、下推与审批流的公共逻辑
 */
public class ErBillServiceHelper {

    /** 单据头金额字段：由分录 amount 汇总 */
    private static final Map<String, String> AMOUNT_FIELDS = new HashMap<>();
    /** 从源单带到下游单据的单据头字段 */
    private static final String[] PUSH_HEAD = {"applier", "org", "company", "costdept", "costcompany", "currency", "description"};

    static {
        // Entities not listed here get no header recompute, and push records null link amounts for
        // them.
        AMOUNT_FIELDS.put("er_dailyapplybill", "applyamount");
        AMOUNT_FIELDS.put("er_tripreimburse_cardgrid", "reimburseamount");
        AMOUNT_FIELDS.put("er_tripreimbursebill", "reimburseamount");
        AMOUNT_FIELDS.put("er_dailyreimbursebill", "reimburseamount");
    }

    /**
     * A LinkedHashMap keeps success and message as the first keys; billId, billNo and the other
     * keys are appended after them.
     */
    public static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    /** 单据存在且为暂存状态才可修改，否则抛出 KDBizException */
    public static DynamicObject loadForUpdate(String entityId, Long id) {
        return loadInStatus(entityId, id, "A", "only saved (A) bills can be changed");
    }

    /** 审核通过的源单，不存在或未审核时抛出 KDBizException */
    public static DynamicObject loadAudited(String entityId, Long id) {
        return loadInStatus(entityId, id, "C", "only audited (C) bills can be pushed");
    }

    /**
     * Both checks throw KDBizException, which save and push turn into a failure result; a null
     * billstatus also fails, because the expected status is the receiver of equals.
     */
    private static DynamicObject loadInStatus(String entityId, Long id, String status, String rule) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entityId);
        if (bill == null) {
            throw new KDBizException("Bill " + id + " of " + entityId + " does not exist");
        }
        if (!status.equals(bill.getString("billstatus"))) {
            throw new KDBizException("Bill " + bill.getString("billno") + " is in status "
                    + bill.getString("billstatus") + ", " + rule);
        }
        return bill;
    }

    /** 表单页面的模型，页面未打开时抛出 KDBizException */
    public static DynamicObject pageModel(String pageId) {
        DynamicObject model = FormPageHelper.get(pageId);
        if (model == null) {
            throw new KDBizException("Page " + pageId + " is not open");
        }
        return model;
    }

    /** 新单（申请人默认当前用户，组织信息按申请人推导），状态为暂存；表单没有的字段不设 */
    public static DynamicObject newBill(String entityId, Long applierId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityId);
        // Only entities that declare billstatus get status A.
        if (bill.getDataEntityType().getField("billstatus") != null) {
            bill.set("billstatus", "A");
        }
        // A null applierId falls back to the current request user before the header defaults are
        // derived.
        CoreBaseBillServiceHelper.fillApplierData(bill,
                applierId == null ? RequestContext.get().getCurrUserId() : applierId);
        return bill;
    }

    /**
     * 卡片写入单据：head 下的单据头字段（引用为 ID），以及卡片中出现的分录（整体替换），并重算金额
     */
    public static void applyCard(DynamicObject bill, JSONObject card) {
        JSONObject head = card.getJSONObject("head");
        if (head != null) {
            for (Map.Entry<String, Object> e : head.entrySet()) {
                // id, billno and billstatus in head are skipped, so a card cannot change the
                // bill's identity, number or status; every other head key is set as given.
                if (!"id".equals(e.getKey()) && !"billno".equals(e.getKey()) && !"billstatus".equals(e.getKey())) {
                    bill.set(e.getKey(), e.getValue());
                }
            }
        }
        for (FieldProp field : bill.getDataEntityType().getFields()) {
            // Only entry fields whose key appears at the card's top level are replaced with its
            // JSON array; entries not named in the card stay as they were.
            if ("entry".equals(field.getType()) && card.get(field.getKey()) != null) {
                bill.set(field.getKey(), card.getJSONArray(field.getKey()));
            }
        }
        // Recomputed after the entries are replaced, so the header amount matches the new rows.
        recomputeAmount(bill);
    }

    /** 单据头金额 = 分录金额合计 */
    public static void recomputeAmount(DynamicObject bill) {
        String amountField = AMOUNT_FIELDS.get(bill.getDataEntityType().getName());
        if (amountField == null) {
            return;
        }
        // Uses the first entry field found by entryKey; for example, rows of 100 and 250.50 set
        // the header to 350.50.
        bill.set(amountField, sumAmount(bill.getDynamicObjectCollection(entryKey(bill))));
    }

    /** 分录行（或下推关系）的 amount 合计 */
    public static BigDecimal sumAmount(List<DynamicObject> rows) {
        // Starting at zero means an empty list sums to 0.
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal("amount"));
        }
        return total;
    }

    private static String entryKey(DynamicObject bill) {
        // Returns the first field of type entry in the order getFields lists them, or null when
        // the entity has none.
        for (FieldProp field : bill.getDataEntityType().getFields()) {
            if ("entry".equals(field.getType())) {
                return field.getKey();
            }
        }
        return null;
    }

    public static Map<String, Object> saveResult(DynamicObject bill) {
        // billId and billNo are read after the save, so they reflect the saved record.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        Map<String, Object> result = result(true, null);
        result.put("billId", bill.getPkValue());
        result.put("billNo", bill.getString("billno"));
        return result;
    }

    /**
     * 保存卡片：无 id 时按 head.applier（默认当前用户）新建，有 id 时修改暂存单据
     *
     * @return success、billId、billNo；失败时 success=false 与 message
     */
    public static Map<String, Object> save(String entityId, Long id, JSONObject card) {
        // Only KDBizException becomes a failure result; other exceptions reach the caller.
        try {
            DynamicObject bill;
            if (id == null) {
                JSONObject head = card.getJSONObject("head");
                // A missing head or head.applier passes null, and newBill then uses the current
                // user.
                bill = newBill(entityId, head == null ? null : head.getLong("applier"));
            } else {
                // An existing bill must be in status A; otherwise loadForUpdate throws and its
                // message is returned.
                bill = loadForUpdate(entityId, id);
            }
            applyCard(bill, card);
            return saveResult(bill);
        } catch (KDBizException e) {
            return result(false, e.getMessage());
        }
    }

    /** 保存卡片后做提交校验并提交 */
    public static Map<String, Object> submit(String entityId, Long id, JSONObject card) {
        Map<String, Object> saved = save(entityId, id, card);
        // A failed save is returned unchanged, and no submit is attempted.
        if (!Boolean.TRUE.equals(saved.get("success"))) {
            return saved;
        }
        // The bill is reloaded by the saved billId, so the checks run on what was stored.
        return checkAndSubmit(BusinessDataServiceHelper.loadSingle(saved.get("billId"), entityId));
    }

    /** 提交校验通过后提交已保存的单据 */
    public static Map<String, Object> checkAndSubmit(DynamicObject bill) {
        List<String> errors = checkSubmit(bill);
        // Any failed check stops before the submit operation; the bill stays saved and its billId
        // is still returned, with all errors joined by semicolons, for example "Submit check
        // failed: applier is required; bizitem is required".
        if (!errors.isEmpty()) {
            Map<String, Object> result = result(false, "Submit check failed: " + String.join("; ", errors));
            result.put("billId", bill.getPkValue());
            return result;
        }
        // The submit goes through operate, whose failure message comes from the platform's
        // OperationResult.
        Map<String, Object> result = operate("submit", bill.getDataEntityType().getName(), (Long) bill.getPkValue());
        result.put("billNo", bill.getString("billno"));
        return result;
    }

    /**
     * 提交校验：申请人；申请类单据需事由与明细；差旅申请需行程的出发地、目的地与日期先后；报销类需业务事项与金额大于0的明细
     *
     * @return 未通过的项目，全部通过时为空
     */
    public static List<String> checkSubmit(DynamicObject bill) {
        List<String> errors = new ArrayList<>();
        String entityId = bill.getDataEntityType().getName();
        if (bill.get("applier") == null) {
            errors.add("applier is required");
        }
        // Only the two apply entities need a description; every other entity needs bizitem
        // instead.
        if ("er_dailyapplybill".equals(entityId) || "er_tripreqbill_inter".equals(entityId)) {
            if (StringUtils.isBlank(bill.getString("description"))) {
                errors.add("description is required");
            }
        } else if (bill.get("bizitem") == null) {
            errors.add("bizitem is required");
        }
        // All row checks use the first entry collection found by entryKey.
        List<DynamicObject> rows = bill.getDynamicObjectCollection(entryKey(bill));
        if ("er_tripreqbill_inter".equals(entityId)) {
            if (rows.isEmpty()) {
                errors.add("at least one trip row is required");
            }
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (StringUtils.isBlank(row.getString("from")) || StringUtils.isBlank(row.getString("to"))) {
                    // Row numbers in the messages are 1-based.
                    errors.add("trip row " + (i + 1) + " needs from and to");
                }
                // after is strict, so a trip that starts and ends on the same day passes; a start
                // later than the end, or a missing date, fails.
                if (row.getDate("startdate") == null || row.getDate("enddate") == null
                        || row.getDate("startdate").after(row.getDate("enddate"))) {
                    errors.add("trip row " + (i + 1) + " needs startdate on or before enddate");
                }
            }
        } else if ("er_dailyapplybill".equals(entityId)) {
            if (rows.isEmpty()) {
                errors.add("at least one expense row is required");
            }
            for (int i = 0; i < rows.size(); i++) {
                // Each row needs an expense item and a positive amount, so each bad row adds one
                // message.
                if (rows.get(i).get("expenseitem") == null || rows.get(i).getBigDecimal("amount").signum() <= 0) {
                    errors.add("expense row " + (i + 1) + " needs an expense item and an amount > 0");
                }
            }
        } else if (rows.stream().noneMatch(row -> row.getBigDecimal("amount").signum() > 0)) {
            errors.add("at least one expense row with an amount > 0 is required");
        }
        return errors;
    }

    /** 执行单据操作（submit、unsubmit、invalid 等） */
    public static Map<String, Object> operate(String opKey, String entityId, Long id) {
        // Runs the operation on the single ID; the message is set only when the operation fails.
        OperationResult op = OperationServiceHelper.executeOperate(opKey, entityId, new Object[]{id});
        Map<String, Object> result = result(op.isSuccess(), op.isSuccess() ? null : op.getMessage());
        result.put("billId", id);
        return result;
    }

    /** 源单是否已下推过目标实体 */
    public static boolean linked(String sourceEntity, Long sourceId, String targetEntity) {
        // Any botp_link row with the same source entity, source ID and target entity counts as
        // already pushed.
        return BusinessDataServiceHelper.load("botp_link", new QFilter[]{new QFilter("sourceentity", "=", sourceEntity)
                .and(new QFilter("sourceid", "=", sourceId)).and(new QFilter("targetentity", "=", targetEntity))}).length > 0;
    }

    /** 记录下推关系 */
    public static void link(String sourceEntity, Long sourceId, DynamicObject target, BigDecimal amount) {
        // Each link row records the target's entity and ID and the amount that its source
        // contributed.
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("botp_link");
        link.set("sourceentity", sourceEntity);
        link.set("sourceid", sourceId);
        link.set("targetentity", target.getDataEntityType().getName());
        link.set("targetid", target.getPkValue());
        link.set("amount", amount);
        SaveServiceHelper.save(new DynamicObject[]{link});
    }

    /** 下游新单：状态暂存，带出源单的申请人、组织、币别与事由 */
    private static DynamicObject newTarget(DynamicObject source, String targetEntity) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        // billstatus is set without the field check that newBill makes, and the PUSH_HEAD fields
        // are copied straight from the source.
        target.set("billstatus", "A");
        for (String key : PUSH_HEAD) {
            target.set(key, source.get(key));
        }
        return target;
    }

    public static Map<String, Object> push(String sourceEntity, Long sourceId, String targetEntity, boolean once,
                                           BiConsumer<DynamicObject, DynamicObject> filler) {
        return push(sourceEntity, Collections.singletonList(sourceId), targetEntity, once, filler);
    }

    /**
     * 下推：源单须审核通过且属同一申请人；once 时每个目标实体只能下推一次。多张源单合并为一张目标单，
     * filler 逐张源单填写目标单，保存后按源单记录下推关系（金额为该源单带入的金额）
     *
     * @return success、billId、billNo、entityId；失败时 success=false 与 message
     */
    public static Map<String, Object> push(String sourceEntity, List<Long> sourceIds, String targetEntity, boolean once,
                                           BiConsumer<DynamicObject, DynamicObject> filler) {
        try {
            List<DynamicObject> sources = new ArrayList<>();
            for (Long sourceId : sourceIds) {
                // Each source must exist and be audited (status C); otherwise the thrown
                // KDBizException becomes the failure result before anything is saved.
                DynamicObject source = loadAudited(sourceEntity, sourceId);
                // With once, a source already linked to the target entity, or listed twice in
                // sourceIds, fails the whole push.
                if (once && (linked(sourceEntity, sourceId, targetEntity) || sources.stream().anyMatch(s -> sourceId.equals(s.getPkValue())))) {
                    return result(false, "Bill " + source.getString("billno") + " has already been pushed to " + targetEntity);
                }
                // Every source must have the same applier as the first one, because all sources
                // merge into one target bill.
                if (!sources.isEmpty() && source.getLong("applier") != sources.get(0).getLong("applier")) {
                    return result(false, "Bills of more than one applier cannot be pushed into one " + targetEntity);
                }
                sources.add(source);
            }
            // The target's header comes from the first source only.
            DynamicObject target = newTarget(sources.get(0), targetEntity);
            String amountField = AMOUNT_FIELDS.get(targetEntity);
            List<BigDecimal> amounts = new ArrayList<>();
            for (DynamicObject source : sources) {
                // Each source's amount is the header total after its filler call minus the total
                // before it; for example, totals of 0, 300 and 500 give 300 and 200.
                BigDecimal before = amountField == null ? null : target.getBigDecimal(amountField);
                filler.accept(source, target);
                recomputeAmount(target);
                amounts.add(amountField == null ? null : target.getBigDecimal(amountField).subtract(before));
            }
            // The target is saved once, after every source has been filled, and only then are the
            // link rows written.
            Map<String, Object> result = saveResult(target);
            result.put("entityId", targetEntity);
            for (int i = 0; i < sources.size(); i++) {
                link(sourceEntity, (Long) sources.get(i).getPkValue(), target, amounts.get(i));
            }
            return result;
        } catch (KDBizException e) {
            return result(false, e.getMessage());
        }
    }

    /**
     * 审批流：审批记录（按时间），提交状态下的待审批人（申请部门负责人）
     */
    public static Map<String, Object> processInfo(String entityId, Long id) {
        // A missing bill returns a failure result instead of throwing.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entityId);
        if (bill == null) {
            return result(false, "Bill " + id + " of " + entityId + " does not exist");
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("wf_record", new QFilter[]{
                new QFilter("entity", "=", entityId).and(new QFilter("billid", "=", id))});
        // Records are sorted oldest first by their time field.
        java.util.Arrays.sort(rows, Comparator.comparing(row -> row.getDate("time")));
        List<Map<String, Object>> records = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("operation", row.getString("operation"));
            DynamicObject operator = row.getDynamicObject("operator");
            // A record without an operator gets a null name.
            record.put("operator", operator == null ? null : operator.getString("name"));
            record.put("time", row.getDate("time"));
            records.add(record);
        }
        // A bill with no submit record is reported as never submitted, even when other records
        // exist.
        if (records.stream().noneMatch(r -> "submit".equals(r.get("operation")))) {
            return result(false, "Bill " + bill.getString("billno") + " has never been submitted");
        }
        Map<String, Object> result = result(true, null);
        result.put("billNo", bill.getString("billno"));
        result.put("billStatus", bill.getString("billstatus"));
        result.put("records", records);
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject manager = org == null ? null : org.getDynamicObject("manager");
        // A pending approver is added only in status B, and only when the bill's org has a
        // manager.
        if ("B".equals(bill.getString("billstatus")) && manager != null) {
            Map<String, Object> approver = new LinkedHashMap<>();
            approver.put("id", manager.getPkValue());
            approver.put("name", manager.getString("name"));
            result.put("pendingApprover", approver);
        }
        return result;
    }
}
