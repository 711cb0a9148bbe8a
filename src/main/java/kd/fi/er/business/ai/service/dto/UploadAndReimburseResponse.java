/*
 * Reports an upload-and-reimburse run phase by phase: status, errorMsg and failedPhase strings at
 * the top, then the recognition, mapping, pool and reimbursement results, each held in its own
 * type.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** 上传发票并报销结果 */
@Data
public class UploadAndReimburseResponse {
    private String status;
    private String errorMsg;
    private String failedPhase;
    private RecognizePhaseResult recognizeResult;
    private List<InvoiceMappingItemResultDTO> mappingResult;
    private PoolPhaseResult poolResult;
    private ReimbursePhaseResult reimburseResult;

    /**
     * Recognition phase: the full upload detail plus recognizedCount and failedCount, both ints
     * that default to zero.
     */
    @Data
    public static class RecognizePhaseResult {
        private UploadRecognizeResponse detail;
        private int recognizedCount;
        private int failedCount;
    }

    /**
     * Pool phase: a success flag, pool entries reused from InvoiceToPoolResultDTO, and
     * recognizeAttachmentsVisually.
     */
    @Data
    public static class PoolPhaseResult {
        private Boolean success;
        private List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList;
        private String recognizeAttachmentsVisually;
    }

    /**
     * Reimbursement phase, with the same bill fields as BillingPoolReimburseResultDTO.
     */
    @Data
    public static class ReimbursePhaseResult {
        private Boolean success;
        private String message;
        private String entityId;
        private List<Map<String, Object>> drawApplyResults;
        private Long billId;
        private String billNo;
        private List<String> submitValidate;
        private Map<String, Object> billSnapshot;
    }
}
