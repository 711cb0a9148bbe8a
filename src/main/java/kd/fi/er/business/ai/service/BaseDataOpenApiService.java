/*
 * Serves candidate lists for fields of a bill entity: it creates or closes form pages, lists base
 * data candidates for a base data field with the user's most used values first, and finds field
 * keys by caption. Page models come from getModel, which returns either a live page's model or a
 * new bill for the user. The static helpers getModel, getAllFields, getField, getCandidates and
 * toMap are also called by other services in this package. getAllFields flattens header and entry
 * fields into one map, so lookups and caption searches also cover entry fields.
 */
package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormPageHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.BaseDataDTO;
import kd.fi.er.business.servicehelper.ErBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/** 基础资料查询 OpenAPI 服务 */
public class BaseDataOpenApiService implements Serializable {

    private static final Log logger = LogFactory.getLog(BaseDataOpenApiService.class);
    /**
     * Most candidates returned as frequently used.
     */
    private static final int FREQUENT_LIMIT = 5;
    /**
     * Cap on the available list; above it an availableHint reports the full match count.
     */
    private static final int AVAILABLE_LIMIT = 50;

    /** 为实体创建表单页面，模型按用户（默认当前用户）填好申请人信息；实体未知时返回 null */
    public String initFormView(String entityType, Long userId) {
        // Checking the entity first makes an unknown type return null before any model is built.
        if (EntityMetadataCache.getDataEntityType(entityType) == null) {
            return null;
        }
        String pageId = FormPageHelper.create(entityType, getModel(entityType, null, userId));
        logger.info("初始化表单视图, entityType={}, userId={}, pageId={}", entityType, userId, pageId);
        return pageId;
    }

    /** 关闭表单页面，页面不存在时抛出异常 */
    public void destroyFormView(String pageId) {
        // Loads the page model only so that a missing page throws before close is called.
        getModel(null, pageId, null);
        FormPageHelper.close(pageId);
    }

    /**
     * 查询基础资料字段的候选数据
     *
     * @return frequentlyUsed（用户在该实体单据上最常用的）、available（其余，至多50条）、超出时的 availableHint
     */
    public Map<String, Object> queryBaseData(String f7FieldName, String entityType, String pageId, Long userId,
                                             String name, String number) {
        DynamicObject model = getModel(entityType, pageId, userId);
        EntityType type = model.getDataEntityType();
        FieldProp field = getField(type, f7FieldName);
        if (field == null || !"basedata".equals(field.getType())) {
            throw new KDBizException("Not a base data field of " + type.getName() + ": " + f7FieldName);
        }
        String base = field.getBaseEntity();
        // Is 0 when the entity has no company field; getCandidates then matches company ids null
        // or 0.
        long companyId = type.getField("company") == null ? 0L : model.getLong("company");
        QFilter byName = StringUtils.isBlank(name) ? null : new QFilter("name", "like", "%" + name.trim() + "%");
        DynamicObject[] rows = new DynamicObject[0];
        // An exact number match is tried first. When it finds nothing, or no number was given, the
        // search falls back to a like match on the number, so "01" prefers exact "01" over "%01%".
        // The name filter applies in both searches.
        if (StringUtils.isNotBlank(number)) {
            rows = getCandidates(base, companyId, byName, new QFilter("number", "=", number.trim()));
        }
        if (rows.length == 0) {
            rows = getCandidates(base, companyId, byName,
                    StringUtils.isBlank(number) ? null : new QFilter("number", "like", "%" + number.trim() + "%"));
        }
        // Counts how often each base data id appears in this field on the user's bills of this
        // entity. Bills are loaded only when the entity has an applier field. For an entry field
        // every row counts, so a value used in three rows of one bill counts three.
        Map<Object, Integer> counts = new HashMap<>();
        Map<FieldProp, String> fields = getAllFields(type);
        QFilter mine = new QFilter("applier.id", "=", userId);
        DynamicObject[] bills = type.getField("applier") == null ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(type.getName(), new QFilter[]{mine});
        for (DynamicObject bill : bills) {
            for (Map.Entry<FieldProp, String> e : fields.entrySet()) {
                if (e.getKey().getKey().equals(f7FieldName)) {
                    List<DynamicObject> holders = e.getValue() == null
                            ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(e.getValue());
                    holders.forEach(h -> counts.merge(ErCommonUtils.getPk(h.get(f7FieldName)), 1, Integer::sum));
                }
            }
        }
        // Only candidates the user has used are eligible. Sorting by negated count puts the
        // highest first, so counts 7, 2 and 4 order as 7, 4, 2, and then the first five are kept.
        List<DynamicObject> frequent = Arrays.stream(rows).filter(r -> counts.containsKey(r.getPkValue()))
                .sorted(Comparator.comparing((DynamicObject r) -> -counts.get(r.getPkValue())))
                .limit(FREQUENT_LIMIT).collect(Collectors.toList());
        // The rest keeps the load order of the candidates, minus those already chosen as frequent.
        List<DynamicObject> rest = Arrays.stream(rows).filter(r -> !frequent.contains(r)).collect(Collectors.toList());
        Map<String, Object> result = new HashMap<>();
        result.put("frequentlyUsed", toDTOs(frequent));
        // For example, 120 remaining rows give the first 50 plus a hint naming 120 and 50.
        result.put("available", toDTOs(rest.subList(0, Math.min(rest.size(), AVAILABLE_LIMIT))));
        if (rest.size() > AVAILABLE_LIMIT) {
            result.put("availableHint", String.format("共匹配到%d条，仅返回前%d条，请输入名称或编码缩小范围", rest.size(), AVAILABLE_LIMIT));
        }
        return result;
    }

    /** 标题等于字段名的字段（含分录字段），没有时取标题包含字段名的 */
    public List<Map<String, Object>> resolveFieldKey(String fieldName, String entityType) {
        EntityType type = EntityMetadataCache.getDataEntityType(entityType);
        if (type == null) {
            return Collections.emptyList();
        }
        // Exact and partial caption matches are gathered separately in field order, and any exact
        // match hides every partial one. Searching "Amount" returns only a field titled "Amount"
        // even when "Tax Amount" also contains it; an unknown entity gives an empty list.
        List<Map<String, Object>> equal = new ArrayList<>();
        List<Map<String, Object>> contain = new ArrayList<>();
        for (Map.Entry<FieldProp, String> e : getAllFields(type).entrySet()) {
            FieldProp field = e.getKey();
            if (field.getCaption() != null && field.getCaption().contains(fieldName)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("fieldKey", field.getKey());
                item.put("caption", field.getCaption());
                item.put("type", field.getType());
                if (e.getValue() != null) {
                    item.put("entryKey", e.getValue());
                }
                (field.getCaption().equals(fieldName) ? equal : contain).add(item);
            }
        }
        return equal.isEmpty() ? contain : equal;
    }

    /** 页面的模型（页面不存在时抛出异常），未给页面时按实体为用户新建的模型 */
    static DynamicObject getModel(String entityType, String pageId, Long userId) {
        // A null pageId builds a new bill for the entity and user. Otherwise entityType and userId
        // are ignored and the page's model is returned.
        if (pageId == null) {
            return ErBillServiceHelper.newBill(entityType, userId);
        }
        return ErBillServiceHelper.pageModel(pageId);
    }

    /** 实体的字段（含分录字段），值为所在分录标识，单据头字段为 null */
    static Map<FieldProp, String> getAllFields(EntityType type) {
        // Insertion order keeps header fields in place, with each entry's fields at that entry's
        // position. Entry fields map to their entry's key, and the entry field itself is not a
        // key.
        Map<FieldProp, String> fields = new LinkedHashMap<>();
        for (FieldProp field : type.getFields()) {
            if ("entry".equals(field.getType())) {
                field.getEntryType().getFields().forEach(f -> fields.put(f, field.getKey()));
            } else {
                fields.put(field, null);
            }
        }
        return fields;
    }

    /** 按标识找字段（单据头优先），无则为 null */
    static FieldProp getField(EntityType type, String key) {
        // Takes the first match in getAllFields order, so a header field wins over an entry field
        // with the same key.
        return getAllFields(type).keySet().stream().filter(f -> f.getKey().equals(key)).findFirst().orElse(null);
    }

    /** 基础资料候选：启用的、属于该公司或全部公司的，再按非空的附加条件过滤 */
    static DynamicObject[] getCandidates(String baseEntity, long companyId, QFilter... extra) {
        // A condition is added only for a field the base entity has, and null extras are dropped,
        // so callers can pass optional filters directly.
        EntityType base = EntityMetadataCache.getDataEntityType(baseEntity);
        List<QFilter> filters = new ArrayList<>();
        if (base.getField("enable") != null) {
            filters.add(new QFilter("enable", "=", true));
        }
        if (base.getField("company") != null) {
            // Matches rows with no company as well as rows of the given company.
            filters.add(new QFilter("company.id", "in", Arrays.asList(null, companyId)));
        }
        Arrays.stream(extra).filter(f -> f != null).forEach(filters::add);
        return BusinessDataServiceHelper.load(baseEntity, filters.toArray(new QFilter[0]));
    }

    /** 基础资料的 id、number、name */
    static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", row.getPkValue());
        item.put("number", row.getString("number"));
        item.put("name", row.getString("name"));
        return item;
    }

    /**
     * The primary key is cast to Long. Company ext fields are set only when the entity has a
     * company field; a row with no company gets null id and name there.
     */
    private static List<BaseDataDTO> toDTOs(List<DynamicObject> rows) {
        List<BaseDataDTO> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            BaseDataDTO dto = new BaseDataDTO();
            dto.setId((Long) row.getPkValue());
            dto.setNumber(row.getString("number"));
            dto.setName(row.getString("name"));
            if (row.getDataEntityType().getField("company") != null) {
                DynamicObject company = row.getDynamicObject("company");
                Map<String, Object> ext = new HashMap<>();
                ext.put("companyId", company == null ? null : company.getPkValue());
                ext.put("companyName", company == null ? null : company.getString("name"));
                dto.setExtFields(ext);
            }
            result.add(dto);
        }
        return result;
    }
}
