/*
 * Calls applier search on the controller directly and compares only the ids of the returned rows,
 * in order.
 */
package kd.fi.er.web.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.TestSupport;

class CommonQueryOpenApiControllerTest {

    private final CommonQueryOpenApiController controller = new CommonQueryOpenApiController();

    @SuppressWarnings("unchecked")
    private List<Object> ids(String body) {
        CustomApiResult<Object> result = controller.queryAppliers(JSONObject.parseObject(body));
        // The data must be a list of maps with an id entry; any other shape makes the cast fail
        // the test.
        return ((List<Map<String, Object>>) result.getData()).stream().map(m -> m.get("id")).collect(Collectors.toList());
    }

    @Test
    void queryAppliersMatchesEnabledUsersByNameNumberOrPhone() {
        TestSupport.signIn(2002L);
        assertEquals(java.util.Arrays.asList(2002L), ids("{\"keyword\":\"李\"}"));
        assertEquals(java.util.Arrays.asList(2004L), ids("{\"keyword\":\"13800000004\"}"));
        // A keyword made only of spaces counts as missing.
        assertEquals("keyword is required", controller.queryAppliers(JSONObject.parseObject("{\"keyword\":\" \"}")).getMessage());
    }

    @Test
    void deptIdTakesSubDepartmentsAndBilltypePutsFrequentAppliersFirst() {
        TestSupport.signIn(2002L);
        // Department 1012 matches users in it and in departments below it, while 1013 narrows the
        // match to 2003 alone.
        assertEquals(java.util.Arrays.asList(2002L, 2003L), ids("{\"keyword\":\"U00\",\"deptId\":1012}"));
        assertEquals(java.util.Arrays.asList(2003L), ids("{\"keyword\":\"U00\",\"deptId\":1013}"));
        // Only the first position is asserted: with a billtype, the caller 2002 must lead.
        assertEquals(2002L, ids("{\"keyword\":\"U00\",\"billtype\":\"er_dailyapplybill\"}").get(0));
    }
}
