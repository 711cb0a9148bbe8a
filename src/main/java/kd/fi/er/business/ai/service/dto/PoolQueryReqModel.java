/*
 * Pool query by serial numbers and a status string.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 发票池查询请求 */
@Data
public class PoolQueryReqModel {
    private List<String> serialNos;
    private String status;
}
