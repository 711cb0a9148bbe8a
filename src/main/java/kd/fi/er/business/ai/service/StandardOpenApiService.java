package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.er.business.ai.service.dto.FeeStandardResultDTO;
import kd.fi.er.business.ai.service.dto.TripStandardResultDTO;

/** 费用标准查询 OpenAPI 服务 */
public class StandardOpenApiService implements Serializable {

    public List<FeeStandardResultDTO> queryMyFeeStandard() {
        throw new KDBizException("not implemented");
    }

    public TripStandardResultDTO queryTripStandard(String city) {
        throw new KDBizException("not implemented");
    }

    public TripStandardResultDTO queryTripStandardGlobal(String city) {
        throw new KDBizException("not implemented");
    }
}
