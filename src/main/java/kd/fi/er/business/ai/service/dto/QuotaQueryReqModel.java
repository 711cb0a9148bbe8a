/*
 * Quota query naming expense items by IDs and by numbers.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 额度查询请求 */
@Data
public class QuotaQueryReqModel {
    private List<Long> expenseItemIds;
    private List<String> expenseItemNumbers;
}
