/*
 * Pools invoices by serial number, each with a business item ID, together with the invoice source,
 * organisation IDs and a primitive complianceChecked flag that defaults to false.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 发票入池请求 */
@Data
public class InvoiceToPoolReqModel {
    private List<InvoicePoolItem> invoiceItems;
    private String invoiceFrom;
    private Long applierId;
    private Long deptId;
    private Long companyId;
    private Long costCompanyId;
    private boolean complianceChecked;

    /**
     * One serial number with its business item ID; InvoiceToPoolAndReimburseReqModel reuses this
     * type.
     */
    @Data
    public static class InvoicePoolItem {
        private String serialNo;
        private Long bizItemId;
    }
}
