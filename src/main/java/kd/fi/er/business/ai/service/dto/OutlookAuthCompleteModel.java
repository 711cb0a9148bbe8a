/*
 * Carries a device code and an Integer interval for completing mailbox authorisation.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 邮箱授权完成请求 */
@Data
public class OutlookAuthCompleteModel {
    private String deviceCode;
    private Integer interval;
}
