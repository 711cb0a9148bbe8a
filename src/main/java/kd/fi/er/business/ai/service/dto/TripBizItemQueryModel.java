/*
 * Serial numbers and a cost company for matching trip business items.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import lombok.Data;

/** 差旅业务项目匹配请求 */
@Data
public class TripBizItemQueryModel {
    private List<String> serialNos;
    private Long costCompanyId;
}
