/*
 * Exposes POST endpoints under /dailyapply that save, submit, push to a reimbursement bill,
 * unsubmit and invalidate expense application bills. Each endpoint rejects an empty body, unwraps
 * a requestjson string wrapper and reads the bill id. Save and submit read the id from
 * card.head.id, while the other three read it from the top-level id. Whenever an id is known,
 * operate permission on er_dailyapplybill is checked before the call goes to a shared
 * DailyApplyBillOpenApiService. Every service result map passes through buildResult, which turns
 * its success flag into code "200" or "500".
 */
package kd.fi.er.web.openapi;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.DailyApplyBillOpenApiService;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

/**
 * 费用申请单 OpenAPI Controller
 * 支持保存、保存+提交、下推报销单、撤销提交和废弃操作。
 *
 * @see DailyApplyBillOpenApiService
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/dailyapply")
public class DailyApplyBillOpenApiController {

    private static final Log logger = LogFactory.getLog(DailyApplyBillOpenApiController.class);
    /**
     * Entity id used for every per-bill permission check in this controller.
     */
    private static final String ENTITY_ID = "er_dailyapplybill";

    /**
     * One service instance per controller, shared by all endpoints.
     */
    private final DailyApplyBillOpenApiService service = new DailyApplyBillOpenApiService();

    /**
     * 保存费用申请单（不提交）
     *
     * @param card 卡片数据 JSON
     * @return 保存结果
     */
    @ApiPostMapping("/save")
    public CustomApiResult<Object> saveData(@ApiParam(value = "requestjson", required = true)
                                             JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("费用申请单保存,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }

        // Only the top-level keys are logged, not the bill content, and they are logged before
        // unwrapping, so a wrapped request logs just [requestjson].
        logger.info("费用申请单保存, keys={}", card.keySet());

        // 解包：如果参数被包裹在 requestjson 中，提取出来
        card = unwrapCard(card);

        // A missing head or head.id marks the card as a new bill.
        JSONObject head = card.getJSONObject("head");
        Long id = (head != null) ? head.getLong("id") : null;

        Map<String, Object> result;
        // The per-bill permission check applies only to updates; a new bill has no id to check, so
        // saveBill is called directly.
        if (id != null) {
            // 已有单据，更新并保存
            if (!ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID, id)) {
                return CustomApiResult.fail("500", "no permission to operate this bill");
            }
            result = service.updateAndSaveBill(id, card);
        } else {
            result = service.saveBill(card);
        }

        return buildResult(result);
    }

    /**
     * 保存并提交费用申请单
     *
     * @param card 卡片数据 JSON
     * @return 操作结果
     */
    @ApiPostMapping("/submit")
    public CustomApiResult<Object> submitData(@ApiParam(value = "requestjson", required = true)
                                               JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("费用申请单提交,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }

        logger.info("费用申请单提交, keys={}", card.keySet());

        card = unwrapCard(card);
        JSONObject head = card.getJSONObject("head");
        Long id = (head != null) ? head.getLong("id") : null;

        // As in saveData, permission is checked only when the card already names a bill.
        if (id != null && !ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID, id)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }

        // 如果有 id，直接 submitBill
        // 如果没有 id，先 saveBill 拿到 id，再 submitBill
        if (id == null) {
            // A new bill is saved first to obtain its id. If the save fails, its result is
            // returned as is and no submit is attempted.
            Map<String, Object> saveResult = service.saveBill(card);
            if (!Boolean.TRUE.equals(saveResult.get("success"))) {
                return buildResult(saveResult);
            }
            // The save result must carry a billId whose string form parses as a long; both 10086L
            // and "10086" yield 10086.
            id = Long.parseLong(String.valueOf(saveResult.get("billId")));
        }

        // The full card goes to submitBill as well, even when it was just saved above.
        Map<String, Object> result = service.submitBill(id, card);
        if (!Boolean.TRUE.equals(result.get("success"))) {
            // On failure the id is written back as a string, so a caller whose freshly saved bill
            // failed to submit still learns which bill was created. This overwrites any billId the
            // service set.
            result.put("billId", String.valueOf(id));
        }
        return buildResult(result);
    }

    /**
     * 下推生成费用报销单
     *
     * @param param 参数，包含 id（费用申请单ID）
     * @return 操作结果
     */
    @ApiPostMapping(value = "/pushReimburse", desc = "下推生成费用报销单")
    public CustomApiResult<Object> pushReimburse(@ApiParam(value = "requestjson", required = true)
                                                  JSONObject param) {
        if (param == null || param.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        param = unwrapCard(param);

        // Unlike save and submit, the id here is read from the top level, not from head.
        Long id = param.getLong("id");
        if (id == null) {
            return CustomApiResult.fail("500", "id is required for pushReimburse");
        }

        if (!ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID, id)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }

        logger.info("费用申请单下推报销单, id={}", id);
        return buildResult(service.pushToReimburse(id));
    }

    /**
     * 撤销提交操作
     *
     * @param card 参数，包含 id（单据ID）
     * @return 操作结果
     */
    @ApiPostMapping(value = "/unsubmit", desc = "撤销提交")
    public CustomApiResult<Object> unsubmitData(@ApiParam(value = "requestjson", required = true)
                                                 JSONObject card) {
        if (card == null || card.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        card = unwrapCard(card);
        // The id is read from the top level, as in pushReimburse.
        Long id = card.getLong("id");
        if (id == null) {
            return CustomApiResult.fail("500", "bill id is required for unsubmit");
        }
        if (!ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID, id)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }
        logger.info("费用申请单撤销提交, id={}", id);
        return buildResult(service.unsubmitBill(id));
    }

    /**
     * 废弃操作
     *
     * @param card 参数，包含 id（单据ID）
     * @return 操作结果
     */
    @ApiPostMapping(value = "/invalid", desc = "废弃")
    public CustomApiResult<Object> invalidData(@ApiParam(value = "requestjson", required = true)
                                                JSONObject card) {
        if (card == null || card.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        card = unwrapCard(card);
        Long id = card.getLong("id");
        if (id == null) {
            return CustomApiResult.fail("500", "bill id is required for invalid");
        }
        if (!ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID, id)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }
        logger.info("费用申请单废弃, id={}", id);
        return buildResult(service.invalidBill(id));
    }

    // ========== 辅助方法 ==========

    /**
     * 解包参数：如果参数被 {"requestjson": "..."} 包裹，提取出来
     */
    private JSONObject unwrapCard(JSONObject card) {
        // Same unwrapping rule as in the common query controller: the parsed requestjson string
        // replaces the whole object and drops any sibling keys.
        if (card.containsKey("requestjson")) {
            return JSONObject.parseObject(card.getString("requestjson"));
        }
        return card;
    }

    /**
     * 构建 CustomApiResult
     */
    private CustomApiResult<Object> buildResult(Map<String, Object> result) {
        CustomApiResult<Object> apiResult = new CustomApiResult<>();
        // Only Boolean.TRUE under "success" counts as success; anything else, including a missing
        // key, yields code "500".
        if (Boolean.TRUE.equals(result.get("success"))) {
            apiResult.setErrorCode("200");
            apiResult.setData(result);
        } else {
            apiResult.setErrorCode("500");
            // A missing message becomes the text "null". The service map is attached as data in
            // either case, so callers can still read fields such as billId on failure.
            apiResult.setMessage(String.valueOf(result.get("message")));
            apiResult.setData(result);
        }
        return apiResult;
    }
}
