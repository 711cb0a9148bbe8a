/*
 * Basic data record with ID, number and name, plus an open map of extra fields.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.Map;

import lombok.Data;

/** 基础资料 */
@Data
public class BaseDataDTO {
    private Long id;
    private String number;
    private String name;
    private Map<String, Object> extFields;
}
