package kd.fi.er.business.ai.service;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

/** 通用查询服务 */
public class CommonQueryService {

    public List<Map<String, Object>> queryAppliers(String keyword, String billtype, Long deptId) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> queryProcessInfo(String formId, Long id) {
        throw new KDBizException("not implemented");
    }
}
