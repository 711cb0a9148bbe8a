/*
 * Outcome of setting a business item; success stays null until set.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 发票池设置业务项目结果 */
@Data
public class BillingPoolUpdateBizItemResultDTO {
    private Boolean success;
    private String message;
}
