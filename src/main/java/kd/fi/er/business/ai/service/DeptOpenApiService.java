/*
 * Finds administrative organizations by name, limited to the companies that
 * CoreBaseBillServiceHelper.getCompanies returns for the user.
 */
package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.DeptDTO;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/** 组织查询 OpenAPI 服务 */
public class DeptOpenApiService implements Serializable {

    /** 在用户任职部门所属公司范围内，按名称模糊查询组织 */
    public List<DeptDTO> queryOrgByName(String name, Long userId) {
        // The name is trimmed and matched anywhere, and the allowed company ids are the key set of
        // the returned map.
        QFilter filter = new QFilter("name", "like", "%" + name.trim() + "%")
                .and(new QFilter("company.id", "in", CoreBaseBillServiceHelper.getCompanies(userId).keySet()));
        List<DeptDTO> result = new ArrayList<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_adminorg", new QFilter[]{filter})) {
            // Each matched org's company supplies the DTO's company id and name.
            DynamicObject company = org.getDynamicObject("company");
            DeptDTO dto = new DeptDTO();
            dto.setId((Long) org.getPkValue());
            dto.setNumber(org.getString("number"));
            dto.setName(org.getString("name"));
            dto.setCompanyId((Long) company.getPkValue());
            dto.setCompanyName(company.getString("name"));
            result.add(dto);
        }
        return result;
    }
}
