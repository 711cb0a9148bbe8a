/*
 * Recognized invoices, accepted attachments and files that failed to upload, each kept as a list.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 发票上传识别结果 */
@Data
public class UploadRecognizeResponse {
    private List<InvoiceResultDTO> invoiceList;
    private List<AttachmentResultDTO> attachmentList;
    private List<AttachmentResultDTO> uploadFailedList;
}
