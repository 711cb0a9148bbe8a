/*
 * Invoice query keyed by bill ID, entity ID, serial numbers and cost company.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 发票查询请求 */
@Data
public class BillInvoiceQueryModel {
    private Long billId;
    private String entityId;
    private List<String> serialNos;
    private Long costCompanyId;
}
