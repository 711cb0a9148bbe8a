/*
 * Serves fee standards and travel standards to callers. queryMyFeeStandard loads every
 * er_feestandard row and keeps in memory the rows that apply to the current user's companies. The
 * domestic and global trip queries differ only in the region they pass to tripStandard.
 * tripStandard loads that region's rows, prefers city-specific rows, falls back to rows with a
 * blank city, and returns each row as an ordered map.
 */
package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.FeeStandardResultDTO;
import kd.fi.er.business.ai.service.dto.TripStandardResultDTO;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/** 费用标准查询 OpenAPI 服务 */
public class StandardOpenApiService implements Serializable {

    /** 当前用户的费用标准：适用全部公司的，及适用其任职公司的 */
    public List<FeeStandardResultDTO> queryMyFeeStandard() {
        // Only the key set of the company map is used, as the set of company ids the user holds
        // posts in.
        Set<Long> companies = CoreBaseBillServiceHelper.getCompanies(RequestContext.get().getCurrUserId()).keySet();
        List<FeeStandardResultDTO> list = new ArrayList<>();
        // No filter is passed, so the whole table is read and the company check happens row by row
        // below.
        for (DynamicObject row : BusinessDataServiceHelper.load("er_feestandard", null)) {
            // A row with no company applies to every user. A row with a company is kept only if
            // that company id is in the user's set.
            if (row.get("company") != null && !companies.contains(row.getLong("company"))) {
                continue;
            }
            FeeStandardResultDTO dto = new FeeStandardResultDTO();
            dto.setExpenseItemId(row.getLong("expenseitem"));
            dto.setExpenseItemName(row.getDynamicObject("expenseitem").getString("name"));
            dto.setAmount(row.getBigDecimal("amount"));
            dto.setPeriod(row.getString("period"));
            dto.setCurrency(row.getDynamicObject("currency").getString("number"));
            list.add(dto);
        }
        return list;
    }

    /** 国内差旅标准，规则见 {@link #tripStandard} */
    public TripStandardResultDTO queryTripStandard(String city) {
        return tripStandard("domestic", city);
    }

    /** 国际差旅标准，规则见 {@link #tripStandard} */
    public TripStandardResultDTO queryTripStandardGlobal(String city) {
        return tripStandard("global", city);
    }

    /** 城市有标准取该城市的，否则取区域默认标准（不填城市的行）；城市为空时取区域全部标准 */
    private static TripStandardResultDTO tripStandard(String region, String city) {
        List<DynamicObject> rows = Arrays.asList(BusinessDataServiceHelper.load("er_tripstandard",
                new QFilter[]{new QFilter("region", "=", region)}));
        // In the first pass, a blank city keeps every row of the region; otherwise a row is kept
        // only if its city equals the trimmed input exactly, so " Shanghai " matches a row whose
        // city is "Shanghai".
        List<DynamicObject> chosen = pick(rows, r -> StringUtils.isBlank(city) || city.trim().equals(r.getString("city")));
        // The fallback runs only when the first pass found nothing, and it takes the region's
        // default rows, which have a blank city. If a region has neither, standards is an empty
        // list.
        if (chosen.isEmpty()) {
            chosen = pick(rows, r -> StringUtils.isBlank(r.getString("city")));
        }
        TripStandardResultDTO dto = new TripStandardResultDTO();
        dto.setRegion(region);
        // The city is echoed back as given, untrimmed and possibly blank.
        dto.setCity(city);
        dto.setStandards(chosen.stream().map(r -> {
            Map<String, Object> standard = new LinkedHashMap<>();
            // The LinkedHashMap keeps these four keys in this fixed order in every standard map.
            for (String key : new String[]{"city", "hotel", "meal", "transport"}) {
                standard.put(key, r.get(key));
            }
            return standard;
        }).collect(Collectors.toList()));
        return dto;
    }

    private static List<DynamicObject> pick(List<DynamicObject> rows, Predicate<DynamicObject> test) {
        return rows.stream().filter(test).collect(Collectors.toList());
    }
}
