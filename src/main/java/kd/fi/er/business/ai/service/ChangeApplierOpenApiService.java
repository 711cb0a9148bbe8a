package kd.fi.er.business.ai.service;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.er.business.ai.service.dto.ChangeApplierReqModel;
import kd.fi.er.business.ai.service.dto.SelectableApplierReqModel;

/** 变更申请人 OpenAPI 服务 */
public class ChangeApplierOpenApiService {

    public Map<String, Object> changeApplier(ChangeApplierReqModel reqModel) {
        throw new KDBizException("not implemented");
    }

    public List<Map<String, Object>> querySelectableAppliers(SelectableApplierReqModel reqModel) {
        throw new KDBizException("not implemented");
    }
}
