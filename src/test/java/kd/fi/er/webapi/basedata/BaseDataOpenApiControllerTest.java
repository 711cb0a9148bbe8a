/*
 * Tests base-data lookup for forms: opening and closing a page model, ranking selectable values
 * into frequentlyUsed and available lists, matching by number and by caption, and reading the
 * caller's expense-apply settings. Each test signs in as 2002 first, because defaults and ranking
 * depend on the caller. The ids helper turns a result list into its id values in order, so the
 * order of ids is itself asserted.
 */
package kd.fi.er.webapi.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormPageHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.TestSupport;

class BaseDataOpenApiControllerTest {

    private final BaseDataOpenApiController controller = new BaseDataOpenApiController();

    /**
     * init takes the caller's org (1012) as the page default. A destroyed page cannot be destroyed
     * again (500), and an unknown form id is also 500.
     */
    @Test
    void pageOpensForCallerAndCloses() {
        TestSupport.signIn(2002);
        String pageId = controller.init("er_dailyapplybill", null).getData().get("pageId");
        assertEquals(1012L, FormPageHelper.get(pageId).getLong("org"));
        assertEquals("ok", controller.destroy(pageId).getData());
        assertEquals("500", controller.destroy(pageId).getErrorCode());
        assertEquals("500", controller.init("no_such_bill", null).getErrorCode());
    }

    /**
     * On a bill form, values the caller has used are ranked by use, 4003 first, and only the
     * unused 4004 stays in available, so no id appears in both lists.
     */
    @Test
    void frequentlyUsedRankedByUse() {
        TestSupport.signIn(2002);
        Map<String, Object> data = controller.query("expenseitem", "er_dailyapplybill", null, null, null, null).getData();
        assertEquals(Arrays.asList(4003L, 4001L, 4002L), ids(data, "frequentlyUsed"));
        assertEquals(Collections.singletonList(4004L), ids(data, "available"));
    }

    /**
     * er_bizitem is not a bill form, so there is no use ranking and every item is listed under
     * available.
     */
    @Test
    void formThatIsNotABill() {
        TestSupport.signIn(2002);
        Map<String, Object> data = controller.query("expenseitem", "er_bizitem", null, null, null, null).getData();
        assertEquals(Arrays.asList(4001L, 4002L, 4003L), ids(data, "available"));
    }

    /**
     * The sixth argument is matched against number. An exact hit (C01-R) puts 1012 alone into
     * frequentlyUsed and leaves available empty; a partial text (-R) gives 1013 under available.
     */
    @Test
    void numberExactBeforeContains() {
        TestSupport.signIn(2002);
        Map<String, Object> exact = controller.query("org", "er_dailyapplybill", null, null, null, "C01-R").getData();
        assertEquals(Collections.singletonList(1012L), ids(exact, "frequentlyUsed"));
        assertEquals(Collections.emptyList(), ids(exact, "available"));
        Map<String, Object> partial = controller.query("org", "er_dailyapplybill", null, null, null, "-R").getData();
        assertEquals(Collections.singletonList(1013L), ids(partial, "available"));
    }

    /**
     * The 55 saved items all match the search text in the fifth argument, but available is capped
     * at 50, and availableHint is set to show the list was cut.
     */
    @Test
    void hintPastLimit() {
        TestSupport.signIn(2002);
        for (int i = 0; i < 55; i++) {
            DynamicObject item = BusinessDataServiceHelper.newDynamicObject("er_expenseitemedit");
            item.set("number", "T" + i);
            item.set("name", "测试费用" + i);
            item.set("enable", true);
            SaveServiceHelper.save(new DynamicObject[]{item});
        }
        Map<String, Object> data = controller.query("expenseitem", "er_dailyapplybill", null, null, "测试", null).getData();
        assertEquals(50, ids(data, "available").size());
        assertNotNull(data.get("availableHint"));
    }

    /**
     * An exact caption match gives just one result, applier; when no caption is equal, a contained
     * caption matches, and an entry field reports its entryKey as well.
     */
    @Test
    void captionEqualBeforeContains() {
        TestSupport.signIn(2002);
        List<Map<String, Object>> exact = controller.resolveFieldKey("申请人", "er_dailyapplybill").getData();
        assertEquals(1, exact.size());
        assertEquals("applier", exact.get(0).get("fieldKey"));
        Map<String, Object> partial = controller.resolveFieldKey("项目", "er_dailyapplybill").getData().get(0);
        assertEquals("expenseitem", partial.get("fieldKey"));
        assertEquals("expenseentry", partial.get("entryKey"));
    }

    /**
     * Passing null reads the caller's own settings: department 1012 and four expense items.
     */
    @Test
    void expenseApplyConfigOfCaller() {
        TestSupport.signIn(2002);
        Map<String, Object> config = controller.queryExpenseApplyConfig(null).getData();
        assertEquals(1012L, config.get("deptId"));
        assertEquals(4, ((List<?>) config.get("expenseItems")).size());
    }

    @SuppressWarnings("unchecked")
    private static List<Object> ids(Map<String, Object> data, String key) {
        return ((List<Map<String, Object>>) data.get(key)).stream().map(m -> m.get("id")).collect(Collectors.toList());
    }
}
