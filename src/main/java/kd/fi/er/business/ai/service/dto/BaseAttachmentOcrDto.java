/*
 * One attachment's OCR outcome: its type, a success flag, a message and a free-form string-keyed
 * data map.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.Map;

import lombok.Data;

/** 附件OCR分类结果 */
@Data
public class BaseAttachmentOcrDto {
    private String attachmentId;
    private String fileName;
    private String fileUrl;
    private String type;
    private Boolean success;
    private String message;
    private Map<String, Object> data;
}
