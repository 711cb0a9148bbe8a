/*
 * Names the city whose trip standards are queried.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 差旅标准查询请求 */
@Data
public class TripStandardQueryModel {
    private String city;
}
