/*
 * Signs in as 2002 and checks the deptList from queryByUserId: exactly two entries, with main
 * department 1012 first and partJob false, then a part-time post with partJob true whose company
 * name is given.
 */
package kd.fi.er.webapi.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.er.TestSupport;
import kd.fi.er.business.ai.service.dto.UserDTO;

class UserOpenApiControllerTest {

    @Test
    @SuppressWarnings("unchecked")
    void givesTheCallersMainAndPartTimeDepartments() {
        TestSupport.signIn(2002L);
        List<UserDTO> depts = (List<UserDTO>) new UserOpenApiController().queryByUserId().getData().get("deptList");
        assertEquals(2, depts.size());
        assertEquals(Long.valueOf(1012L), depts.get(0).getDeptId());
        assertEquals(Boolean.FALSE, depts.get(0).getPartJob());
        assertEquals("华南贸易有限公司", depts.get(1).getCompanyName());
        assertEquals(Boolean.TRUE, depts.get(1).getPartJob());
    }
}
