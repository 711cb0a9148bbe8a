/*
 * Sums quota rows for one owner, either the current user's own user record or their main
 * department, into total, used and balance figures. Both public queries pass the owner to
 * summarize. It builds an optional name filter, loads that owner's rows through
 * QuotaOpenApiService.loadQuotas, reduces each amount column with sum and returns the rows with
 * the totals.
 */
package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.AmountQueryResultDTO;
import kd.fi.er.business.ai.service.dto.QuotaResultDTO;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/** 费用金额查询 OpenAPI 服务 */
public class AmountQueryOpenApiService implements Serializable {

    /** 当前用户本人的额度汇总，按费用项目名称模糊过滤（为空查全部） */
    public AmountQueryResultDTO queryEmployeeAmount(String expenseItemName) {
        return summarize(BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"), expenseItemName);
    }

    /** 当前用户主职部门的额度汇总，按费用项目名称模糊过滤（为空查全部） */
    public AmountQueryResultDTO queryDeptAmount(String expenseItemName) {
        return summarize(CoreBaseBillServiceHelper.getMainDept(RequestContext.get().getCurrUserId()), expenseItemName);
    }

    /**
     * A blank name leaves the filter null, so loadQuotas gets no extra condition. A name such as "
     * taxi " becomes a like pattern on the trimmed text. A null owner is still passed in the list
     * and gives a null owner name.
     */
    private static AmountQueryResultDTO summarize(DynamicObject owner, String expenseItemName) {
        QFilter filter = StringUtils.isBlank(expenseItemName) ? null
                : new QFilter("expenseitem.name", "like", "%" + expenseItemName.trim() + "%");
        List<QuotaResultDTO> rows = QuotaOpenApiService.loadQuotas(Collections.singletonList(owner), filter);
        AmountQueryResultDTO dto = new AmountQueryResultDTO();
        dto.setOwnerName(owner == null ? null : owner.getString("name"));
        dto.setTotalAmount(sum(rows, QuotaResultDTO::getTotal));
        dto.setUsedAmount(sum(rows, QuotaResultDTO::getUsed));
        dto.setBalanceAmount(sum(rows, QuotaResultDTO::getBalance));
        dto.setRows(rows);
        return dto;
    }

    /**
     * The reduction starts at BigDecimal.ZERO, so an empty row list gives zero, not null. For
     * example, rows of 100, 50 and 25 give 175.
     */
    private static BigDecimal sum(List<QuotaResultDTO> rows, Function<QuotaResultDTO, BigDecimal> amount) {
        return rows.stream().map(amount).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
