/*
 * One department quota upsert keyed by department, expense item and year, carrying the new amount.
 */
package kd.fi.er.business.quota.dto;

import java.math.BigDecimal;

import lombok.Data;

/** 部门额度批量更新请求 */
@Data
public class DeptQuotaBatchUpdateReq {
    private Long deptId;
    private Long expenseItemId;
    private Integer year;
    private BigDecimal amount;
}
