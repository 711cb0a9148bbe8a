/*
 * One pool record by serial number, invoice type and amount, plus the business-item candidates
 * offered for it.
 */
package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/** 待明确业务项目的发票池 */
@Data
public class BillingPoolClarifyResultDTO {
    private Long poolId;
    private String serialNo;
    private String invoiceType;
    private BigDecimal amount;
    private List<BizItemDTO> candidates;
}
