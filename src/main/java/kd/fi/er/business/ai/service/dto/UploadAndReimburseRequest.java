/*
 * Upload-and-reimburse request: target bill and entity, a nested BillInvoiceModel, an
 * immediateReim flag, invoice source, apply-bill references and attachment URLs.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 上传发票并报销请求 */
@Data
public class UploadAndReimburseRequest {
    private Long billId;
    private String targetEntityId;
    private BillInvoiceModel billInvoice;
    private Boolean immediateReim;
    private String invoiceFrom;
    private List<Long> applyBillRefs;
    private List<String> attachmentFileUrls;
}
