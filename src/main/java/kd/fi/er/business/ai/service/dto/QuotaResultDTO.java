/*
 * One quota row: owner type, ID and name, expense item ID, number and name, an Integer year, and
 * total, used and balance amounts as BigDecimal.
 */
package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;

import lombok.Data;

/** 额度 */
@Data
public class QuotaResultDTO {
    private Long quotaId;
    private String ownerType;
    private Long ownerId;
    private String ownerName;
    private Long expenseItemId;
    private String expenseItemNumber;
    private String expenseItemName;
    private Integer year;
    private BigDecimal total;
    private BigDecimal used;
    private BigDecimal balance;
}
