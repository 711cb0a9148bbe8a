/*
 * Base for bill services bound to one entity id set by the subclass constructor. Each method hands
 * that id to ErBillServiceHelper; save with a null id creates a new bill, and save with an id
 * updates one.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.fi.er.business.servicehelper.ErBillServiceHelper;

/** 卡片单据 OpenAPI 服务的公共部分：保存、修改、提交、撤销提交、废弃 */
public class CardBillOpenApiService {

    protected final String entityId;

    protected CardBillOpenApiService(String entityId) {
        this.entityId = entityId;
    }

    /** 新建并保存 */
    public Map<String, Object> saveBill(JSONObject card) {
        return ErBillServiceHelper.save(entityId, null, card);
    }

    /** 修改暂存单据并保存 */
    public Map<String, Object> updateAndSaveBill(Long id, JSONObject card) {
        return ErBillServiceHelper.save(entityId, id, card);
    }

    /** 保存、提交校验并提交 */
    public Map<String, Object> submitBill(Long id, JSONObject card) {
        return ErBillServiceHelper.submit(entityId, id, card);
    }

    /**
     * Runs the "unsubmit" operation on the bill with this id.
     */
    public Map<String, Object> unsubmitBill(Long id) {
        return ErBillServiceHelper.operate("unsubmit", entityId, id);
    }

    /**
     * Runs the "invalid" operation on the bill with this id.
     */
    public Map<String, Object> invalidBill(Long id) {
        return ErBillServiceHelper.operate("invalid", entityId, id);
    }
}
