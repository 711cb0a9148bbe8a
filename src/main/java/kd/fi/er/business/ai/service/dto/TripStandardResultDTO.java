/*
 * Trip standards for one region and city, as a list of string-keyed maps.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** 差旅标准 */
@Data
public class TripStandardResultDTO {
    private String region;
    private String city;
    private List<Map<String, Object>> standards;
}
