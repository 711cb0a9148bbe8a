/*
 * Number of mails to read; a primitive int, so zero by default.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 读取邮件请求 */
@Data
public class OutlookMailReadModel {
    private int count;
}
