package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.er.business.ai.service.dto.UserDTO;

/** 用户部门查询 OpenAPI 服务 */
public class UserOpenApiService implements Serializable {

    public List<UserDTO> queryDeptByUserId(long userId) {
        throw new KDBizException("not implemented");
    }
}
