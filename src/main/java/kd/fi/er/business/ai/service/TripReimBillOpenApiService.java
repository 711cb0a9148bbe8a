package kd.fi.er.business.ai.service;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

/** 差旅报销单 OpenAPI 服务 */
public class TripReimBillOpenApiService {

    public Map<String, Object> triggerFieldChange(Long billId, String pageId, JSONObject changeData) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> submitBill(Long billId, String pageId, JSONObject card) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> saveBill(Long billId, String pageId, JSONObject card) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> pushPaymentBill(Long sourceBillId) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> pushAgentPayBill(Long sourceBillId) {
        throw new KDBizException("not implemented");
    }
}
