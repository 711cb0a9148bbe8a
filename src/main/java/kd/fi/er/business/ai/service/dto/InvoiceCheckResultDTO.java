/*
 * Per-invoice check result; consistent is a Boolean, null until set.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 发票检查结果 */
@Data
public class InvoiceCheckResultDTO {
    private String serialNo;
    private String invoiceNo;
    private Boolean consistent;
    private String message;
}
