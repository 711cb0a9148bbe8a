/*
 * Per-file upload result; status is a primitive boolean, so it defaults to false.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 附件上传识别结果 */
@Data
public class AttachmentResultDTO {
    private String fileName;
    private String fileUrl;
    private boolean status;
    private String message;
}
