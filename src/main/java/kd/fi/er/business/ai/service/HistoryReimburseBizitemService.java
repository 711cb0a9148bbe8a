/*
 * Summarizes one user's business-item habits over the past 365 days from bills in three bill
 * entities, filtered by applicant, four status codes and creation time. Each bill's expense rows
 * fill maps keyed by item id (name, bill count, summed amount) and a map of item-name combinations
 * sharing a bill. The map helper then builds ordered result maps, with items sorted by count and
 * then amount, and combinations by frequency.
 */
package kd.fi.er.business.ai.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 历史报销业务事项查询服务 */
public class HistoryReimburseBizitemService {

    /**
     * 用户近365天创建、审核通过、等待付款、已付款或关闭的费用报销单和差旅报销单中明细的业务事项使用习惯
     *
     * @return userId、billCount、bizitem_stats（按单数、金额降序）、frequent_combinations（同单共用的业务事项，按次数降序）
     */
    public Map<String, Object> queryUserHabitMemory(Long userId) {
        // The cutoff is exactly 365 × 24 hours before now, and bills created at or after it are
        // kept.
        Date since = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365));
        Map<Long, String> names = new HashMap<>();
        Map<Long, Integer> counts = new HashMap<>();
        Map<Long, BigDecimal> amounts = new HashMap<>();
        Map<List<String>, Integer> combinations = new HashMap<>();
        int billCount = 0;
        for (String entity : new String[]{"er_dailyreimbursebill", "er_tripreimbursebill", "er_tripreimburse_cardgrid"}) {
            QFilter filter = new QFilter("applier.id", "=", userId)
                    .and(new QFilter("billstatus", "in", Arrays.asList("C", "D", "G", "H")))
                    .and(new QFilter("createtime", ">=", since));
            for (DynamicObject bill : BusinessDataServiceHelper.load(entity, new QFilter[]{filter})) {
                billCount++;
                // The TreeSet holds each item id once per bill, so an item on several rows adds 1
                // to its count but every row amount to its total; rows of item 5 for 100 and 50
                // give count +1 and amount +150.
                TreeSet<Long> used = new TreeSet<>();
                for (DynamicObject row : bill.getDynamicObjectCollection("expenseentry")) {
                    DynamicObject item = row.getDynamicObject("bizitem");
                    if (item == null) {
                        continue;
                    }
                    used.add((Long) item.getPkValue());
                    names.put((Long) item.getPkValue(), item.getString("name"));
                    amounts.merge((Long) item.getPkValue(), row.getBigDecimal("amount"), BigDecimal::add);
                }
                used.forEach(id -> counts.merge(id, 1, Integer::sum));
                // Only bills with two or more distinct items form a combination. The key lists
                // names in ascending id order, so bills using items 7 and 3 in any row order add
                // to the same entry.
                if (used.size() > 1) {
                    combinations.merge(used.stream().map(names::get).collect(Collectors.toList()), 1, Integer::sum);
                }
            }
        }
        // Ties on count fall back to amount, and reversed() flips the whole comparator, so both
        // sort descending.
        return map("userId", userId, "billCount", billCount,
                "bizitem_stats", counts.keySet().stream()
                        .sorted(Comparator.comparing((Long id) -> counts.get(id)).thenComparing(amounts::get).reversed())
                        .map(id -> map("bizItemId", id, "bizItemName", names.get(id), "count", counts.get(id), "amount", amounts.get(id)))
                        .collect(Collectors.toList()),
                "frequent_combinations", combinations.entrySet().stream()
                        .sorted(Map.Entry.<List<String>, Integer>comparingByValue().reversed())
                        .map(e -> map("bizItems", e.getKey(), "count", e.getValue()))
                        .collect(Collectors.toList()));
    }

    /**
     * Reads the arguments as key, value pairs into an insertion-ordered map. An odd argument count
     * fails with ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
