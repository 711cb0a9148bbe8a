/*
 * Combined result of pooling and reimbursing: the pool, attachment and reimburse steps each have
 * their own success flag and error message, so each step reports on its own; pool entries reuse
 * InvoiceToPoolResultDTO.PoolInfoDTO, and the bill fields match those of
 * BillingPoolReimburseResultDTO.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** 发票入池并报销结果 */
@Data
public class InvoiceToPoolAndReimburseResultDTO {
    private String recognizeAttachmentsVisually;
    private List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList;
    private Boolean poolSuccess;
    private String poolErrorMsg;
    private Boolean attachmentSuccess;
    private String attachmentErrorMsg;
    private Boolean reimburseSuccess;
    private String reimburseErrorMsg;
    private Long billId;
    private String billNo;
    private String entityId;
    private List<Map<String, Object>> drawApplyResults;
    private List<String> submitValidate;
    private Map<String, Object> billSnapshot;
}
