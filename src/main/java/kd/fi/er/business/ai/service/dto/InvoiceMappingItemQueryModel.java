/*
 * Serial numbers to match against business items, with applier, department, company, cost company
 * and cost department IDs.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 发票匹配业务项目请求 */
@Data
public class InvoiceMappingItemQueryModel {
    private List<String> serialNos;
    private Long applierId;
    private Long deptId;
    private Long companyId;
    private Long costCompanyId;
    private Long costDeptId;
}
