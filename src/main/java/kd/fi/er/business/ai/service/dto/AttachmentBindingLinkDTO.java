/*
 * Pairs one attachment ID with a bill, named by its entity ID and its bill ID.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 识别附件与单据的绑定关系 */
@Data
public class AttachmentBindingLinkDTO {
    private String attachmentId;
    private String entityId;
    private Long billId;
}
