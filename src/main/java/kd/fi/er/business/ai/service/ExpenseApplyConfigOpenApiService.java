package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.Map;

import kd.bos.exception.KDBizException;

/** 费用申请配置查询 OpenAPI 服务 */
public class ExpenseApplyConfigOpenApiService implements Serializable {

    public Map<String, Object> queryExpenseApplyConfig(Long userId) {
        throw new KDBizException("not implemented");
    }
}
