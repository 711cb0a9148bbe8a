package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.er.business.ai.service.dto.DeptDTO;

/** 组织查询 OpenAPI 服务 */
public class DeptOpenApiService implements Serializable {

    public List<DeptDTO> queryOrgByName(String name, Long userId) {
        throw new KDBizException("not implemented");
    }
}
