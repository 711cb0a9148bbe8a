/*
 * Checks that a department name search for 2003 returns only departments in that user's companies,
 * and 404 when none match.
 */
package kd.fi.er.webapi.dept;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.er.TestSupport;
import kd.fi.er.business.ai.service.dto.DeptDTO;

class DeptOpenApiControllerTest {

    @Test
    void findsDepartmentsByNameWithinTheUsersCompaniesOnly() {
        TestSupport.signIn(2003L);
        DeptOpenApiController controller = new DeptOpenApiController();
        List<DeptDTO> found = controller.queryByName("研发", 2003L).getData();
        // Both matches come back in this order, 1012 then 1013.
        assertEquals(java.util.Arrays.asList(1012L, 1013L), found.stream().map(DeptDTO::getId).collect(Collectors.toList()));
        assertEquals("404", controller.queryByName("市场", 2003L).getErrorCode());
    }
}
