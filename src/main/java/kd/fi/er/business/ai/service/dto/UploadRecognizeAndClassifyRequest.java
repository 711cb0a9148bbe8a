/*
 * Wraps a BillInvoiceModel with an expenseHint string for classification.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 上传识别并分类请求 */
@Data
public class UploadRecognizeAndClassifyRequest {
    private BillInvoiceModel billInvoice;
    private String expenseHint;
}
