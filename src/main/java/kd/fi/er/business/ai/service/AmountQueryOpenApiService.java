package kd.fi.er.business.ai.service;

import java.io.Serializable;

import kd.bos.exception.KDBizException;
import kd.fi.er.business.ai.service.dto.AmountQueryResultDTO;

/** 费用金额查询 OpenAPI 服务 */
public class AmountQueryOpenApiService implements Serializable {

    public AmountQueryResultDTO queryEmployeeAmount(String expenseItemName) {
        throw new KDBizException("not implemented");
    }

    public AmountQueryResultDTO queryDeptAmount(String expenseItemName) {
        throw new KDBizException("not implemented");
    }
}
