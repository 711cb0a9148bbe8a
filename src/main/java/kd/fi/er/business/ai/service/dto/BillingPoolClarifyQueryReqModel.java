/*
 * Lists the serial numbers whose pool records are to be queried.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 待明确业务项目的发票池查询请求 */
@Data
public class BillingPoolClarifyQueryReqModel {
    private List<String> serialNos;
}
