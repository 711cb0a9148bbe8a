package kd.fi.er.webapi.invoice.orchestration;

import java.io.Serializable;

import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;

/** 账单池报销防重工具 */
public class ReimburseDedupHelper implements Serializable {

    public boolean checkAndMarkCooldown(String entityNumber, CustomApiResult<BillingPoolReimburseResultDTO> result) {
        throw new KDBizException("not implemented");
    }

    public void markInflight(String entityNumber) {
        throw new KDBizException("not implemented");
    }

    public void clearInflight(String entityNumber) {
        throw new KDBizException("not implemented");
    }

    public void cacheSlowResult(String entityNumber, BillingPoolReimburseResultDTO result) {
        throw new KDBizException("not implemented");
    }
}
