/*
 * Business items matched to one invoice, identified by serial number, with its type and amount.
 */
package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/** 发票匹配的业务项目 */
@Data
public class InvoiceMappingItemResultDTO {
    private String serialNo;
    private String invoiceType;
    private BigDecimal amount;
    private List<BizItemDTO> bizItems;
}
