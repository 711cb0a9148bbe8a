/*
 * Asks to pool invoices and reimburse them: target bill and entity, an immediateReim flag, pool
 * items reused from InvoiceToPoolReqModel, invoice source, applier and organisation IDs,
 * attachment URLs and apply-bill references.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 发票入池并报销请求 */
@Data
public class InvoiceToPoolAndReimburseReqModel {
    private Long billId;
    private String targetEntityId;
    private Boolean immediateReim;
    private List<InvoiceToPoolReqModel.InvoicePoolItem> invoiceItems;
    private String invoiceFrom;
    private Long applierId;
    private Long deptId;
    private Long companyId;
    private Long costCompanyId;
    private List<String> attachmentFileUrls;
    private List<Long> applyBillRefs;
}
