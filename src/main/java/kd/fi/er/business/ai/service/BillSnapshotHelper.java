/*
 * Loads a bill and turns it into nested maps for output. Header values are stored by field key,
 * entry collections become lists of row snapshots built recursively, and each referenced object is
 * reduced to its id, number and name.
 */
package kd.fi.er.business.ai.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 单据表单快照工具 */
public class BillSnapshotHelper {

    /**
     * Passes billId as the key and entityId as the entity name to loadSingle.
     */
    public static DynamicObject getSnapshotBill(String billId, String entityId) {
        return BusinessDataServiceHelper.loadSingle(billId, entityId);
    }

    /** 快照：单据头各字段值（引用为 id、number、name），分录为行快照列表 */
    public static Map<String, Object> buildSnapshot(DynamicObject bill) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("id", bill.getPkValue());
        for (FieldProp field : bill.getDataEntityType().getFields()) {
            Object value = bill.get(field.getKey());
            // Entry rows go back through buildSnapshot, so each row map starts with its own id and
            // nests deeper collections the same way.
            if (value instanceof DynamicObjectCollection) {
                value = ((DynamicObjectCollection) value).stream().map(BillSnapshotHelper::buildSnapshot).collect(Collectors.toList());
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                Map<String, Object> refValues = new LinkedHashMap<>();
                refValues.put("id", ref.getPkValue());
                for (String key : new String[]{"number", "name"}) {
                    // Number or name is null when the referenced entity lacks that field, so both
                    // keys are always present.
                    refValues.put(key, ref.getDataEntityType().getField(key) == null ? null : ref.get(key));
                }
                value = refValues;
            }
            values.put(field.getKey(), value);
        }
        return values;
    }
}
