/*
 * One department assignment of a user, with its company and a partJob Boolean that stays null
 * until set.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 用户所在部门 */
@Data
public class UserDTO {
    private Long deptId;
    private String deptNumber;
    private String deptName;
    private Long companyId;
    private String companyName;
    private Boolean partJob;
}
