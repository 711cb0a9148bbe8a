// Stand-in for the host platform's save service: stores copies, numbering new records and bills.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import stub.Store;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Store.save(obj);
        }
        return objects;
    }
}
