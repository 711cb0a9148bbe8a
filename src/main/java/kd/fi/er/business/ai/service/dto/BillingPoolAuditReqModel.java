/*
 * Lists the pool record IDs to audit in one request.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 发票池审核请求 */
@Data
public class BillingPoolAuditReqModel {
    private List<Long> poolIds;
}
