/*
 * Matched business items per invoice, plus an extServiceErrorMsg string.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 发票匹配业务项目结果 */
@Data
public class MappingItemResult {
    private List<InvoiceMappingItemResultDTO> resultList;
    private String extServiceErrorMsg;
}
