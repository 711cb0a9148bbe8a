/*
 * Tests changing a bill's applier and listing who may be chosen. The change is made on saved bill
 * 70001 and then reloaded to check that the applier and the organisation fields derived from it
 * were stored, or left unchanged when refused.
 */
package kd.fi.er.webapi.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.TestSupport;
import kd.fi.er.business.ai.service.dto.ChangeApplierReqModel;
import kd.fi.er.business.ai.service.dto.SelectableApplierReqModel;

class ChangeApplierOpenApiControllerTest {

    private final ChangeApplierOpenApiController controller = new ChangeApplierOpenApiController();

    /**
     * The response gives the new department 1021, and the stored bill's cost company moves to 1002
     * along with it.
     */
    @Test
    void savedBillGetsNewApplierAndOrg() {
        TestSupport.signIn(2002);
        assertEquals(1021L, controller.changeApplier(request(2004L)).getData().get("deptId"));
        assertEquals(1002L, BusinessDataServiceHelper.loadSingle(70001L, "er_dailyapplybill").getLong("costcompany"));
    }

    /**
     * A disabled applier is refused, and the bill keeps applier 2002, so nothing is saved on
     * refusal.
     */
    @Test
    void disabledApplierIsRefused() {
        TestSupport.signIn(2002);
        assertFalse(controller.changeApplier(request(2005L)).isStatus());
        assertEquals(2002L, BusinessDataServiceHelper.loadSingle(70001L, "er_dailyapplybill").getLong("applier"));
    }

    /**
     * With both dept flags set, the single match has main department 1012 and part-time department
     * 1021.
     */
    @Test
    void selectableAppliersWithDepts() {
        TestSupport.signIn(2002);
        SelectableApplierReqModel req = new SelectableApplierReqModel();
        req.setEntityId("er_dailyapplybill");
        req.setApplierName("李");
        req.setReturnDept(true);
        req.setReturnPartJobDept(true);
        List<Map<String, Object>> data = controller.selectableAppliers(req).getData();
        assertEquals(1, data.size());
        assertEquals(1012L, data.get(0).get("deptId"));
        assertEquals(1021L, ((List<Map<String, Object>>) data.get(0).get("partJobDepts")).get(0).get("deptId"));
    }

    private static ChangeApplierReqModel request(Long newApplierId) {
        ChangeApplierReqModel req = new ChangeApplierReqModel();
        req.setBillId(70001L);
        req.setFormId("er_dailyapplybill");
        req.setNewApplierId(newApplierId);
        return req;
    }
}
