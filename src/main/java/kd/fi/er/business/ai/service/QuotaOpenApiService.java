package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.er.business.ai.service.dto.QuotaQueryReqModel;
import kd.fi.er.business.ai.service.dto.QuotaResultDTO;

/** 额度查询 OpenAPI 服务 */
public class QuotaOpenApiService implements Serializable {

    public List<QuotaResultDTO> queryQuota(QuotaQueryReqModel query) {
        throw new KDBizException("not implemented");
    }
}
