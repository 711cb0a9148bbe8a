package kd.fi.er.business.ai.service;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

/** 费用申请单 OpenAPI 服务 */
public class DailyApplyBillOpenApiService {

    public Map<String, Object> saveBill(JSONObject card) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> updateAndSaveBill(Long id, JSONObject card) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> submitBill(Long id, JSONObject card) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> pushToReimburse(Long id) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> unsubmitBill(Long id) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> invalidBill(Long id) {
        throw new KDBizException("not implemented");
    }
}
