/*
 * Department by ID, number and name, with its company ID and name.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 部门 */
@Data
public class DeptDTO {
    private Long id;
    private String number;
    private String name;
    private Long companyId;
    private String companyName;
}
