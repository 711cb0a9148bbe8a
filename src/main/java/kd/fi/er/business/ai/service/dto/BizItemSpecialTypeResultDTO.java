/*
 * Maps a business item number to its special bill type string.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 业务项目特殊单据类型 */
@Data
public class BizItemSpecialTypeResultDTO {
    private String bizItemNumber;
    private String specialBill;
}
