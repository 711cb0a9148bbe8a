/*
 * Lists the enumeration items of a combo field. It reuses BaseDataOpenApiService for page
 * handling, model lookup and field search across header and entry fields.
 */
package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.FieldProp;
import kd.fi.er.business.ai.service.dto.ComboDataDTO;

/** 下拉列表枚举值查询 OpenAPI 服务 */
public class ComboDataOpenApiService implements Serializable {

    /**
     * Delegate used for creating and closing form pages.
     */
    private final BaseDataOpenApiService formView = new BaseDataOpenApiService();

    public String initFormView(String entityType, Long userId) {
        return formView.initFormView(entityType, userId);
    }

    public void destroyFormView(String pageId) {
        formView.destroyFormView(pageId);
    }

    /** 下拉字段（含分录字段）的枚举项；字段不存在或不是下拉字段时为空 */
    public List<ComboDataDTO> queryComboData(String comboFieldName, String entityType, String pageId, Long userId) {
        // The model decides the entity type, so with a pageId the page's entity is used and
        // entityType is ignored. A missing page throws from getModel instead of giving an empty
        // list.
        FieldProp field = BaseDataOpenApiService.getField(
                BaseDataOpenApiService.getModel(entityType, pageId, userId).getDataEntityType(), comboFieldName);
        List<ComboDataDTO> result = new ArrayList<>();
        if (field != null && "combo".equals(field.getType())) {
            // Each item's "value" and "caption" entries are copied in the field's item order.
            for (Map<String, String> item : field.getItems()) {
                ComboDataDTO dto = new ComboDataDTO();
                dto.setValue(item.get("value"));
                dto.setCaption(item.get("caption"));
                result.add(dto);
            }
        }
        return result;
    }
}
