/*
 * Serves trip request bills of er_tripreqbill_inter: it lists bills that can still be changed or
 * reimbursed, and pushes them to change, loan or reimbursement bills. Each push goes through
 * ErBillServiceHelper.push with a callback that fills the target. auditedBills is the shared
 * selection: the applier's approved bills, split by whether every trip ended before today, minus
 * bills already linked to the target entity. queryAndAutoReimburse lists the pending bills and,
 * when the tripreq.autoreimburse setting is on, pushes each one separately. The constructor passes
 * this entity key to CardBillOpenApiService.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.ErBillServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.time.DateUtils;

/** 出差申请单 OpenAPI 服务 */
public class TripReqBillOpenApiService extends CardBillOpenApiService {

    private static final Log logger = LogFactory.getLog(TripReqBillOpenApiService.class);
    private static final String ENTITY_ID = "er_tripreqbill_inter";
    private static final String CHANGE_ENTITY_ID = "er_tripchangebill";
    private static final String REIMBURSE_ENTITY_ID = "er_tripreimbursebill";
    private static final String TRIP_ENTRY = "tripentry";
    /**
     * These fields are copied into the change bill's trip rows and exposed in listings; their
     * order fixes the key order of each trip map.
     */
    private static final String[] TRIP_FIELDS = {"from", "to", "startdate", "enddate", "amount"};

    public TripReqBillOpenApiService() {
        super(ENTITY_ID);
    }

    /** 用户审核通过、行程未结束且未下推变更单的出差申请单 */
    public Map<String, Object> queryChangeableBills(Long userId) {
        Map<String, Object> result = ErBillServiceHelper.result(true, null);
        // With ended false, a bill qualifies when at least one trip ends today or later and no
        // change bill is linked to it yet.
        result.put("bills", auditedBills(userId, false, CHANGE_ENTITY_ID));
        return result;
    }

    public Map<String, Object> queryProcessInfo(Long id) {
        return ErBillServiceHelper.processInfo(ENTITY_ID, id);
    }

    /** 审核通过的申请单下推行程变更单，带出行程 */
    public Map<String, Object> pushChangeBill(Long sourceBillId) {
        // Every source trip row becomes a new row in the change bill's trip entry, copied field by
        // field over TRIP_FIELDS.
        return ErBillServiceHelper.push(ENTITY_ID, sourceBillId, CHANGE_ENTITY_ID, false, (source, target) -> {
            for (DynamicObject row : source.getDynamicObjectCollection(TRIP_ENTRY)) {
                DynamicObject newRow = target.getDynamicObjectCollection(TRIP_ENTRY).addNew();
                for (String key : TRIP_FIELDS) {
                    newRow.set(key, row.get(key));
                }
            }
        });
    }

    /** 审核通过的申请单下推借款单（一次），借款金额为行程金额合计 */
    public Map<String, Object> pushLoanBill(Long sourceBillId) {
        // The loan amount is the sum of all trip amounts; for example, trips of 800 and 1200 give
        // a loanamount of 2000.
        return ErBillServiceHelper.push(ENTITY_ID, sourceBillId, "er_dailyloanbill", true, (source, target) ->
                target.set("loanamount", ErBillServiceHelper.sumAmount(source.getDynamicObjectCollection(TRIP_ENTRY))));
    }

    /** 当前用户行程已结束且未报销的申请单；开启自动报销时逐张下推差旅报销单 */
    public Map<String, Object> queryAndAutoReimburse() {
        // The selection keeps bills whose trips have all ended and that have no linked
        // reimbursement bill yet.
        List<Map<String, Object>> pending = auditedBills(RequestContext.get().getCurrUserId(), true, REIMBURSE_ENTITY_ID);
        Map<String, Object> result = ErBillServiceHelper.result(true, null);
        result.put("pendingBills", pending);
        boolean auto = ErStdConfig.getBoolean("tripreq.autoreimburse");
        logger.info("待报销出差申请单 {} 张, 自动报销={}", pending.size(), auto);
        if (auto) {
            List<Map<String, Object>> reimbursed = new ArrayList<>();
            // Each bill is pushed on its own as a one-element list, so this path makes one
            // reimbursement bill per request bill. Failed pushes are skipped without a message,
            // and reimbursedBills is present only when the setting is on.
            for (Map<String, Object> bill : pending) {
                Map<String, Object> pushed = pushReimburse(Collections.singletonList((Long) bill.get("id")));
                if (Boolean.TRUE.equals(pushed.get("success"))) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("sourceBillId", bill.get("id"));
                    item.put("billId", pushed.get("billId"));
                    item.put("billNo", pushed.get("billNo"));
                    reimbursed.add(item);
                }
            }
            result.put("reimbursedBills", reimbursed);
        }
        return result;
    }

    /** 同一申请人的审核通过且未报销的申请单合并下推一张差旅报销单，每条行程一行费用明细 */
    public Map<String, Object> pushReimburse(List<Long> reqBillIds) {
        // An empty id list is rejected before any push; a null list would throw at isEmpty.
        if (reqBillIds.isEmpty()) {
            return ErBillServiceHelper.result(false, "billIds is required");
        }
        return ErBillServiceHelper.push(ENTITY_ID, reqBillIds, REIMBURSE_ENTITY_ID, true, (source, target) -> {
            // The business item is loaded inside the callback, once per call. The same record goes
            // on the header and on every row, and each row's expense item is taken from it. Each
            // trip yields one expenseentry row carrying that trip's amount.
            DynamicObject bizItem = BusinessDataServiceHelper.loadSingle(InvoiceOpenApiService.DEFAULT_STANDARD_TYPE_TRIP, "er_bizitem");
            target.set("bizitem", bizItem);
            for (DynamicObject trip : source.getDynamicObjectCollection(TRIP_ENTRY)) {
                DynamicObject row = target.getDynamicObjectCollection("expenseentry").addNew();
                row.set("bizitem", bizItem);
                row.set("expenseitem", bizItem.get("expenseitem"));
                row.set("amount", trip.get("amount"));
            }
        });
    }

    /** 申请人审核通过、未下推过 targetEntity 的申请单中，行程全部结束（ended）或尚未结束的 */
    private static List<Map<String, Object>> auditedBills(Long userId, boolean ended, String targetEntity) {
        // Today is truncated to midnight, so a trip whose enddate is today is not "before today"
        // and still counts as not ended.
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        List<Map<String, Object>> bills = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(ENTITY_ID, new QFilter[]{
                new QFilter("applier.id", "=", userId).and(new QFilter("billstatus", "=", "C"))})) {
            List<DynamicObject> trips = bill.getDynamicObjectCollection(TRIP_ENTRY);
            // allMatch is true for an empty trip list, so a bill with no trips counts as ended. A
            // bill is skipped when its ended state differs from the one asked for, or when it
            // already links to targetEntity.
            if (trips.stream().allMatch(row -> row.getDate("enddate").before(today)) != ended
                    || ErBillServiceHelper.linked(ENTITY_ID, (Long) bill.getPkValue(), targetEntity)) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", bill.getPkValue());
            item.put("billNo", bill.getString("billno"));
            item.put("description", bill.getString("description"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : trips) {
                Map<String, Object> trip = new LinkedHashMap<>();
                for (String key : TRIP_FIELDS) {
                    trip.put(key, row.get(key));
                }
                rows.add(trip);
            }
            item.put("trips", rows);
            bills.add(item);
        }
        return bills;
    }
}
