// Stand-in for the host platform's permission service: rights come from perm_grant rows.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {
    public static boolean hasOperateRight(long userId, String entityName) {
        QFilter filter = new QFilter("user.id", "=", userId).and(new QFilter("entity", "=", entityName));
        return BusinessDataServiceHelper.load("perm_grant", new QFilter[]{filter}).length > 0;
    }
}
