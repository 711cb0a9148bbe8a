/*
 * Shifts the createtime of every bill in three entities by the time passed since a fixed reference
 * day, saving each bill on its own. Fixture bills thus keep the same age relative to now as they
 * had relative to that day. It then reads user 2002's habit memory and checks its counts through
 * one concatenated JSONPath string.
 */
package kd.fi.er.webapi.reimburse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.util.TypeUtils;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.TestSupport;

class ApiHistoryReimburseControllerTest {

    @Test
    void habitMemoryLeavesOutOldAndUnauditedBills() {
        TestSupport.signIn(2002);
        // data.json dates are as of 2026-12-16: move them by the time passed since
        long shift = System.currentTimeMillis() - TypeUtils.castToDate("2026-12-16").getTime();
        for (String entity : new String[]{"er_dailyreimbursebill", "er_tripreimbursebill", "er_tripreimburse_cardgrid"}) {
            for (DynamicObject bill : BusinessDataServiceHelper.load(entity, null)) {
                bill.set("createtime", new Date(bill.getDate("createtime").getTime() + shift));
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
        }
        // Requested with a null argument, so the result covers the signed-in caller's bills.
        Object data = new ApiHistoryReimburseController().getUserHabitMemory(null).getData();
        String found = "";
        for (String path : new String[]{"billCount", "bizitem_stats.bizItemId", "bizitem_stats.count", "frequent_combinations.count"}) {
            found += JSONPath.eval(data, "$." + path);
        }
        // Expects 4 counted bills, biz items 20002, 20001 and 20003 counted 3, 2 and 2 in that
        // order, and two combinations counted 2 and 1.
        assertEquals("4[20002,20001,20003][3,2,2][2,1]", found);
    }
}
