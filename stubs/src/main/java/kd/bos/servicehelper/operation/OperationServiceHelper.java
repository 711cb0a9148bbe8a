// Stand-in for the host platform's bill operations: submit, unsubmit, audit and invalid move billstatus; each success writes a wf_record row.
package kd.bos.servicehelper.operation;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import stub.Store;

public class OperationServiceHelper {
    /** opKey to {required start status, end status}. */
    private static final Map<String, String[]> MOVES = new HashMap<>();

    static {
        MOVES.put("submit", new String[]{"A", "B"});
        MOVES.put("unsubmit", new String[]{"B", "A"});
        MOVES.put("audit", new String[]{"B", "C"});
        MOVES.put("invalid", new String[]{"A", "E"});
    }

    /**
     * The platform's executeOperate also takes an OperateOption and runs the operation's
     * configured validators and plugins. This stub has no option argument and checks only the
     * billstatus move.
     */
    public static OperationResult executeOperate(String opKey, String entityName, Object[] pks) {
        OperationResult result = new OperationResult();
        String[] move = MOVES.get(opKey);
        for (Object pk : pks) {
            DynamicObject bill = Store.loadSingle(pk, entityName);
            if (move == null || bill == null) {
                result.addError(bill == null ? "Bill " + pk + " of " + entityName + " does not exist"
                        : "Operation " + opKey + " is not supported");
                continue;
            }
            String status = bill.getString("billstatus");
            if (!move[0].equals(status)) {
                result.addError("Bill " + bill.getString("billno") + " is in status " + status
                        + ", operation " + opKey + " needs status " + move[0]);
                continue;
            }
            bill.set("billstatus", move[1]);
            if ("audit".equals(opKey)) {
                bill.set("auditdate", new Date());
            }
            Store.save(bill);
            DynamicObject record = Store.newDynamicObject("wf_record");
            record.set("entity", entityName);
            record.set("billid", bill.getPkValue());
            record.set("operation", opKey);
            record.set("operator", RequestContext.get() == null ? null : RequestContext.get().getCurrUserId());
            record.set("time", new Date());
            Store.save(record);
        }
        return result;
    }
}
