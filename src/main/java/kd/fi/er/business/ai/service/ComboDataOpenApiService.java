package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.er.business.ai.service.dto.ComboDataDTO;

/** 下拉列表枚举值查询 OpenAPI 服务 */
public class ComboDataOpenApiService implements Serializable {

    public String initFormView(String entityType, Long userId) {
        throw new KDBizException("not implemented");
    }

    public void destroyFormView(String pageId) {
        throw new KDBizException("not implemented");
    }

    public List<ComboDataDTO> queryComboData(String comboFieldName, String entityType, String pageId, Long userId) {
        throw new KDBizException("not implemented");
    }
}
