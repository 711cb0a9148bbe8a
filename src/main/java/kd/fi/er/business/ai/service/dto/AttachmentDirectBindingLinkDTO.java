/*
 * Links one file, given by URL and name, to one bill by entity ID and bill ID.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 文件与单据的绑定关系 */
@Data
public class AttachmentDirectBindingLinkDTO {
    private String fileUrl;
    private String fileName;
    private String entityId;
    private Long billId;
}
