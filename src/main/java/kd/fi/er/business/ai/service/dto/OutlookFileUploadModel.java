/*
 * Files to upload, each given as a string-to-string map.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** 按URL上传文件请求 */
@Data
public class OutlookFileUploadModel {
    private List<Map<String, String>> files;
}
