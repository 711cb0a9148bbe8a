package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

/** 基础资料查询 OpenAPI 服务 */
public class BaseDataOpenApiService implements Serializable {

    public String initFormView(String entityType, Long userId) {
        throw new KDBizException("not implemented");
    }

    public void destroyFormView(String pageId) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> queryBaseData(String f7FieldName, String entityType, String pageId, Long userId,
                                             String name, String number) {
        throw new KDBizException("not implemented");
    }

    public List<Map<String, Object>> resolveFieldKey(String fieldName, String entityType) {
        throw new KDBizException("not implemented");
    }
}
