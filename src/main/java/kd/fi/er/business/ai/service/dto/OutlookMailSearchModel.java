/*
 * Mail search keyword with an Integer scanCount that is null when not set.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 搜索邮件请求 */
@Data
public class OutlookMailSearchModel {
    private String keyword;
    private Integer scanCount;
}
