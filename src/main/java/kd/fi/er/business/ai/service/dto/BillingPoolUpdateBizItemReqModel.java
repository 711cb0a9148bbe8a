/*
 * Sets one business item ID on one pool record.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 发票池设置业务项目请求 */
@Data
public class BillingPoolUpdateBizItemReqModel {
    private Long poolId;
    private Long bizItemId;
}
