/*
 * Asks to change a bill's applier, naming the bill, page, form and new applier IDs.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 变更申请人请求 */
@Data
public class ChangeApplierReqModel {
    private Long billId;
    private String pageId;
    private String formId;
    private Long newApplierId;
}
