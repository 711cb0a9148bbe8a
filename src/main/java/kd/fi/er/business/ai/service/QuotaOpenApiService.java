/*
 * Looks up quota records for the current user and for the user's main department, optionally
 * limited to certain expense items. queryQuota builds the two owners and one item filter, then
 * hands both to loadQuotas. loadQuotas runs one er_quota query per owner and combines it with the
 * shared item filter. It maps each record to a QuotaResultDTO, working out the balance as total
 * minus used.
 */
package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.QuotaQueryReqModel;
import kd.fi.er.business.ai.service.dto.QuotaResultDTO;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/** 额度查询 OpenAPI 服务 */
public class QuotaOpenApiService implements Serializable {

    /**
     * 当前用户本人及其主职部门的额度
     *
     * @param query 费用项目ID、编码（取并集）；为空时查全部费用项目
     */
    public List<QuotaResultDTO> queryQuota(QuotaQueryReqModel query) {
        // The user record and the main department are passed in that order, so user quotas come
        // before department quotas in the result; a null owner is skipped by loadQuotas.
        long userId = RequestContext.get().getCurrUserId();
        return loadQuotas(Arrays.asList(BusinessDataServiceHelper.loadSingle(userId, "bos_user"),
                CoreBaseBillServiceHelper.getMainDept(userId)), itemFilter(query));
    }

    /**
     * Treats ids and numbers as a union: numbers are resolved to ids by loading matching
     * er_expenseitemedit records, and those ids are appended to the given ones. For example, ids
     * [1] plus numbers ["A"] resolving to id 2 give "expenseitem.id in [1, 2]". A null query
     * counts as empty.
     */
    private static QFilter itemFilter(QuotaQueryReqModel query) {
        List<Long> ids = new ArrayList<>();
        List<String> numbers = query == null ? null : query.getExpenseItemNumbers();
        if (query != null && query.getExpenseItemIds() != null) {
            ids.addAll(query.getExpenseItemIds());
        }
        if (CollectionUtils.isNotEmpty(numbers)) {
            for (DynamicObject item : BusinessDataServiceHelper.load("er_expenseitemedit",
                    new QFilter[]{new QFilter("number", "in", numbers)})) {
                ids.add((Long) item.getPkValue());
            }
        } else if (ids.isEmpty()) {
            // Returns null only when there are no numbers and no ids, which loadQuotas reads as
            // "no item restriction". If numbers are given but none resolve, a filter is still
            // built from whatever ids exist.
            return null;
        }
        return new QFilter("expenseitem.id", "in", ids);
    }

    /**
     * 读取所有者的额度
     *
     * @param owners     人员（bos_user）或部门（bos_adminorg），空元素跳过
     * @param itemFilter 费用项目过滤条件，为空不限
     */
    static List<QuotaResultDTO> loadQuotas(List<DynamicObject> owners, QFilter itemFilter) {
        List<QuotaResultDTO> rows = new ArrayList<>();
        for (DynamicObject owner : owners) {
            if (owner == null) {
                continue;
            }
            // The owner's entity name picks the quota owner type: a bos_user record maps to
            // "user", and any other entity maps to "dept".
            String ownerType = "bos_user".equals(owner.getDataEntityType().getName()) ? "user" : "dept";
            QFilter filter = new QFilter("ownertype", "=", ownerType).and(new QFilter("owner", "=", owner.getPkValue()));
            if (itemFilter != null) {
                filter.and(itemFilter);
            }
            // There is one query per non-null owner, and each returned quota becomes one row.
            for (DynamicObject quota : BusinessDataServiceHelper.load("er_quota", new QFilter[]{filter})) {
                DynamicObject item = quota.getDynamicObject("expenseitem");
                QuotaResultDTO dto = new QuotaResultDTO();
                dto.setQuotaId((Long) quota.getPkValue());
                dto.setOwnerType(ownerType);
                dto.setOwnerId((Long) owner.getPkValue());
                dto.setOwnerName(owner.getString("name"));
                dto.setExpenseItemId((Long) item.getPkValue());
                dto.setExpenseItemNumber(item.getString("number"));
                dto.setExpenseItemName(item.getString("name"));
                dto.setYear((Integer) quota.get("year"));
                dto.setTotal(quota.getBigDecimal("total"));
                dto.setUsed(quota.getBigDecimal("used"));
                // The balance is derived here, not read from the record; for example, total 5000
                // and used 1200 give a balance of 3800.
                dto.setBalance(dto.getTotal().subtract(dto.getUsed()));
                rows.add(dto);
            }
        }
        return rows;
    }
}
