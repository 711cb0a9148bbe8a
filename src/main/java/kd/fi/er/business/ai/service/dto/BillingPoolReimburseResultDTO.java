/*
 * Outcome of building a reimbursement bill from pool records: flag and message, the bill's ID,
 * number and entity, drawApplyResults, submitValidate and a snapshot map of the bill.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** 发票池生成报销单结果 */
@Data
public class BillingPoolReimburseResultDTO {
    private Boolean success;
    private String message;
    private Long billId;
    private String billNo;
    private String entityId;
    private List<Map<String, Object>> drawApplyResults;
    private List<String> submitValidate;
    private Map<String, Object> billSnapshot;
}
