/*
 * Holds in-memory state, per instance, that refuses a second billing-pool reimbursement while one
 * is running and replays a cached result during a cooling-off period. Keys join the current user
 * id and the entity number, so users and entities never share state. The check only reads and
 * expires entries; marking, clearing and caching are left to the caller.
 */
package kd.fi.er.webapi.invoice.orchestration;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.math.NumberUtils;

/** 账单池报销防重工具：按当前用户与单据实体，在内存中记录进行中的请求与耗时请求的结果 */
public class ReimburseDedupHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keys of requests still running; a key that is never cleared keeps refusing that user and
     * entity.
     */
    private final Set<String> inflight = ConcurrentHashMap.newKeySet();
    /** 缓存时间与结果 */
    private final Map<String, Map.Entry<Long, BillingPoolReimburseResultDTO>> cached = new ConcurrentHashMap<>();

    /**
     * 有进行中的请求，或冷却期（er_stdconfig poolintoreimburse.cooldown 分钟，默认 5）内有缓存结果时填写 result 并返回 true
     */
    public boolean checkAndMarkCooldown(String entityNumber, CustomApiResult<BillingPoolReimburseResultDTO> result) {
        String key = key(entityNumber);
        if (inflight.contains(key)) {
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage("A reimbursement of " + entityNumber + " is already running, please wait");
            return true;
        }
        Map.Entry<Long, BillingPoolReimburseResultDTO> entry = cached.get(key);
        // The setting is in minutes; a missing or non-numeric value falls back to 5, which is
        // 300000 ms.
        long cooldown = NumberUtils.toLong(ErStdConfig.get("poolintoreimburse.cooldown"), 5L) * 60000L;
        // An expired entry is removed only here, when the same key is checked again.
        if (entry == null || System.currentTimeMillis() - entry.getKey() >= cooldown) {
            cached.remove(key);
            return false;
        }
        result.setData(entry.getValue());
        result.setErrorCode("0000");
        result.setStatus(true);
        result.setMessage("This is the result of the earlier request of " + entityNumber);
        return true;
    }

    public void markInflight(String entityNumber) {
        inflight.add(key(entityNumber));
    }

    public void clearInflight(String entityNumber) {
        inflight.remove(key(entityNumber));
    }

    public void cacheSlowResult(String entityNumber, BillingPoolReimburseResultDTO result) {
        cached.put(key(entityNumber), new AbstractMap.SimpleImmutableEntry<>(System.currentTimeMillis(), result));
    }

    private static String key(String entityNumber) {
        return RequestContext.get().getCurrUserId() + "/" + entityNumber;
    }
}
