/*
 * One business item, given by ID, number and name.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 业务项目 */
@Data
public class BizItemDTO {
    private Long bizItemId;
    private String number;
    private String name;
}
