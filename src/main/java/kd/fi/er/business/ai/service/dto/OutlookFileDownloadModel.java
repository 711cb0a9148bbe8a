/*
 * List of URLs whose files are to be downloaded.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 按URL下载文件请求 */
@Data
public class OutlookFileDownloadModel {
    private List<String> urls;
}
