/*
 * Lombok @Data request holder for a list of task ids and a list of AttachmentBindingLinkDTO links.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 识别附件绑定单据请求 */
@Data
public class AttachmentBindingDTO {
    private List<String> taskIds;
    private List<AttachmentBindingLinkDTO> links;
}
