/*
 * Wraps the list of file-to-bill links for one direct binding request.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 文件直接绑定单据请求 */
@Data
public class AttachmentDirectBindingDTO {
    private List<AttachmentDirectBindingLinkDTO> links;
}
