/*
 * Bundles invoice files and serial numbers with applier, department, company, cost company and
 * cost department IDs.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 单据发票上传请求 */
@Data
public class BillInvoiceModel {
    private List<InvoiceFileModel> fileList;
    private List<String> serialNos;
    private Long applierId;
    private Long deptId;
    private Long companyId;
    private Long costCompanyId;
    private Long costDeptId;
}
