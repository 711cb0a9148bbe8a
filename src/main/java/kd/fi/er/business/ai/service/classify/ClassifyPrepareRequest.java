/*
 * Request body for invoice classification preparation, with Lombok @Data generating the accessors.
 * Ids arrive as strings, and ClassifyPrepareService reads only serialNos, expenseHint and
 * costCompanyId.
 */
package kd.fi.er.business.ai.service.classify;

import java.util.List;

import lombok.Data;

/** 发票分类请求 */
@Data
public class ClassifyPrepareRequest {
    private List<String> serialNos;
    private String expenseHint;
    private String userId;
    private String applierId;
    private String deptId;
    private String companyId;
    private String costCompanyId;
    private String costDeptId;
}
