/*
 * Upload result plus a string-keyed classification map.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.Map;

import lombok.Data;

/** 上传识别并分类结果 */
@Data
public class UploadRecognizeAndClassifyResponse {
    private UploadRecognizeResponse uploadResult;
    private Map<String, Object> classifyResult;
}
