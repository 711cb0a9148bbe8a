package kd.fi.er.business.ai.service;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

/** 出差申请单 OpenAPI 服务 */
public class TripReqBillOpenApiService {

    public Map<String, Object> saveBill(JSONObject card) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> updateAndSaveBill(Long id, JSONObject card) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> submitBill(Long id, JSONObject card) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> unsubmitBill(Long id) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> invalidBill(Long id) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> queryChangeableBills(Long userId) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> queryProcessInfo(Long id) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> pushChangeBill(Long sourceBillId) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> pushLoanBill(Long sourceBillId) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> queryAndAutoReimburse() {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> pushReimburse(List<Long> reqBillIds) {
        throw new KDBizException("not implemented");
    }
}
