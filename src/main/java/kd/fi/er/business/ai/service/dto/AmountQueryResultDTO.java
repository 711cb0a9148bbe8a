/*
 * Lombok @Data holder for an owner's name, total, used and balance amounts, together with a list
 * of QuotaResultDTO rows.
 */
package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/** 个人/部门额度汇总结果 */
@Data
public class AmountQueryResultDTO {
    private String ownerName;
    private BigDecimal totalAmount;
    private BigDecimal usedAmount;
    private BigDecimal balanceAmount;
    private List<QuotaResultDTO> rows;
}
