/*
 * Mail invoice collection request: search keyword, scanCount, and company, cost company,
 * department, cost department and applier IDs.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 邮件发票采集请求 */
@Data
public class OutlookDownloadModel {
    private String keyword;
    private Integer scanCount;
    private Long costCompanyId;
    private Long companyId;
    private Long costDeptId;
    private Long deptId;
    private Long applierId;
}
