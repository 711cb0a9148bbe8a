/*
 * Audit outcome for one pool ID; success stays null until set.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 发票池审核结果 */
@Data
public class BillingPoolAuditResultDTO {
    private Long poolId;
    private Boolean success;
    private String message;
}
