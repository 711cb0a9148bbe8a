package kd.fi.er.business.ai.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/** 单据表单快照工具 */
public class BillSnapshotHelper {

    public static DynamicObject getSnapshotBill(String billId, String entityId) {
        throw new KDBizException("not implemented");
    }

    public static Map<String, Object> buildSnapshot(DynamicObject bill) {
        throw new KDBizException("not implemented");
    }
}
