// Stand-in for the host platform's data reading service, over the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import stub.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return Store.newDynamicObject(entityName);
    }

    /** The record, or null when absent. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.loadSingle(pk, entityName);
    }

    /** The records that pass every filter, in store order. */
    public static DynamicObject[] load(String entityName, QFilter[] filters) {
        List<DynamicObject> found = Store.query(entityName, obj -> {
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (!filter.test(obj)) {
                    return false;
                }
            }
            return true;
        });
        return found.toArray(new DynamicObject[0]);
    }
}
