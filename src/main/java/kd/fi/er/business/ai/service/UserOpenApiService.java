/*
 * Lists the departments a user holds posts in, one DTO per entryentity row of the bos_user record,
 * each with that department's company and part-time flag.
 */
package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.UserDTO;

/** 用户部门查询 OpenAPI 服务 */
public class UserOpenApiService implements Serializable {

    /** 用户的任职部门（含兼职） */
    public List<UserDTO> queryDeptByUserId(long userId) {
        List<UserDTO> result = new ArrayList<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        // An unknown user id yields an empty list rather than an error.
        if (user == null) {
            return result;
        }
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            DynamicObject dept = row.getDynamicObject("dept");
            // A department without a company leaves the company id and name null; the department
            // itself is not null-checked.
            DynamicObject company = dept.getDynamicObject("company");
            UserDTO dto = new UserDTO();
            dto.setDeptId((Long) dept.getPkValue());
            dto.setDeptNumber(dept.getString("number"));
            dto.setDeptName(dept.getString("name"));
            dto.setCompanyId(company == null ? null : (Long) company.getPkValue());
            dto.setCompanyName(company == null ? null : company.getString("name"));
            dto.setPartJob(row.getBoolean("ispartjob"));
            result.add(dto);
        }
        return result;
    }
}
