/*
 * Requests a reimbursement bill from pool IDs, with the target bill and entity, apply-bill
 * references and applier, department and company IDs.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 发票池生成报销单请求 */
@Data
public class BillingPoolReimburseReqModel {
    private List<Long> billingPoolIds;
    private Long billId;
    private String targetEntityId;
    private List<Long> applyBillRefs;
    private Long applierId;
    private Long deptId;
    private Long companyId;
    private Long costCompanyId;
}
