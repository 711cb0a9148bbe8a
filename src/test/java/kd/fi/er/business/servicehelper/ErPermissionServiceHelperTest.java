/*
 * Walks the branches of the operate-permission check as three different signed-in users.
 */
package kd.fi.er.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.TestSupport;

class ErPermissionServiceHelperTest {

    @Test
    void checkOperateAuthBranches() {
        TestSupport.signIn(2004L);
        assertTrue(ErPermissionServiceHelper.checkOperateAuth("er_dailyapplybill", (Long) null));
        assertTrue(ErPermissionServiceHelper.checkOperateAuth("er_dailyapplybill", 0L));
        assertTrue(ErPermissionServiceHelper.checkOperateAuth("bos_user", 2004L));
        assertFalse(ErPermissionServiceHelper.checkOperateAuth("bos_user", 2002L));
        // User 2004 is neither creator nor applier of bill 50001, and by this assert also lacks
        // the entity right, so the bill is refused.
        assertFalse(ErPermissionServiceHelper.checkOperateAuth("er_dailyapplybill", 50001L));
        assertFalse(ErPermissionServiceHelper.checkOperateAuth("no_such_entity", 50001L));
        TestSupport.signIn(2002L);
        assertTrue(ErPermissionServiceHelper.checkOperateAuth("er_dailyapplybill", 50001L));
        // A key with no stored bill is refused even for a user who passes for bill 50001.
        assertFalse(ErPermissionServiceHelper.checkOperateAuth("er_dailyapplybill", 99999L));
        TestSupport.signIn(2001L);
        // User 2001 passes for another user's record, which only the operate right allows.
        assertTrue(ErPermissionServiceHelper.checkOperateAuth("bos_user", 2002L));
        assertTrue(ErPermissionServiceHelper.checkOperateAuth("er_dailyapplybill", 50001L));
    }
}
