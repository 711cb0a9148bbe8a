/*
 * Applier lookup by entity, name and number; returnDept and returnPartJobDept are primitive flags
 * that default to false.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 可选申请人查询请求 */
@Data
public class SelectableApplierReqModel {
    private String entityId;
    private String applierName;
    private String applierNumber;
    private boolean returnDept;
    private boolean returnPartJobDept;
}
