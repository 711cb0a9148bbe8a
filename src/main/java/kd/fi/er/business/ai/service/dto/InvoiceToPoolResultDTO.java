/*
 * Pooling outcome: an overall success flag and error, per-invoice pool entries and a
 * recognizeAttachmentsVisually string.
 */
package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/** 发票入池结果 */
@Data
public class InvoiceToPoolResultDTO {
    private Boolean success;
    private String errorMsg;
    private List<PoolInfoDTO> poolList;
    private String recognizeAttachmentsVisually;

    /**
     * Per-invoice pool entry with its own success and error, separate from the overall flag,
     * carrying invoice type, amount, oriBalanceAmount and business item ID.
     */
    @Data
    public static class PoolInfoDTO {
        private Long poolId;
        private String serialNo;
        private Boolean success;
        private String errorMsg;
        private String invoiceType;
        private BigDecimal amount;
        private BigDecimal oriBalanceAmount;
        private Long bizItemId;
    }
}
