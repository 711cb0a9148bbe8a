/*
 * Outcome of binding one attachment to a bill; success is a Boolean, so it stays null until set.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 附件绑定结果 */
@Data
public class AttachmentBindingResultDTO {
    private String attachmentId;
    private String entityId;
    private Long billId;
    private Boolean success;
    private String message;
}
