/*
 * Decides whether the signed-in user may operate on a user record or a bill. A user passes for
 * their own user record, and for a bill they created or applied for; otherwise the platform's
 * operate right for the entity decides, and a bill that cannot be loaded is refused.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 费用核算操作权限校验
 */
public class ErPermissionServiceHelper {

    /**
     * 校验当前用户对单据（或人员）的操作权限
     *
     * @param entityId 实体标识
     * @param pk       单据（或人员）ID，为空或0表示新单，无需校验
     * @return 有权限返回 true
     */
    public static boolean checkOperateAuth(String entityId, Long pk) {
        if (pk == null || pk == 0L) {
            return true;
        }
        long userId = RequestContext.get().getCurrUserId();
        // User records are never loaded: the key is compared with the current user id directly.
        if ("bos_user".equals(entityId)) {
            return pk == userId || PermissionServiceHelper.hasOperateRight(userId, entityId);
        }
        EntityType type = EntityMetadataCache.getDataEntityType(entityId);
        // An entity with no metadata skips the load and is refused like a missing bill.
        DynamicObject bill = type == null ? null : BusinessDataServiceHelper.loadSingle(pk, entityId);
        if (bill == null) {
            return false;
        }
        return isUser(bill, "creator", userId) || isUser(bill, "applier", userId)
                || PermissionServiceHelper.hasOperateRight(userId, entityId);
    }

    /**
     * The field is looked up first, so an entity without a creator or applier field fails this
     * test instead of reading an absent property.
     */
    private static boolean isUser(DynamicObject bill, String field, long userId) {
        return bill.getDataEntityType().getField(field) != null && bill.getLong(field) == userId;
    }
}
