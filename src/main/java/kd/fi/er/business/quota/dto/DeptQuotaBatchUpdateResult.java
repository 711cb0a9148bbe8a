/*
 * Echoes one request's keys, with success, message and the saved quota ID.
 */
package kd.fi.er.business.quota.dto;

import lombok.Data;

/** 部门额度批量更新结果 */
@Data
public class DeptQuotaBatchUpdateResult {
    private Long deptId;
    private Long expenseItemId;
    private Integer year;
    private Boolean success;
    private String message;
    private Long quotaId;
}
