/*
 * Fee standard for one expense item: a BigDecimal amount, a period string and a currency string.
 */
package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;

import lombok.Data;

/** 费用标准 */
@Data
public class FeeStandardResultDTO {
    private Long expenseItemId;
    private String expenseItemName;
    private BigDecimal amount;
    private String period;
    private String currency;
}
