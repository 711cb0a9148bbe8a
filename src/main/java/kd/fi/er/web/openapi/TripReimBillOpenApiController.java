/*
 * Exposes POST endpoints under /reimbill for travel reimbursement bills: field-change linkage,
 * save, submit, and pushing to a payment bill or an agent-pay bill. Bodies are read directly at
 * the top level, with no requestjson unwrapping. The linkage, save and submit endpoints identify
 * the bill by billId or pageId and require at least one of them. The push endpoints require a
 * sourceBillId. Permission on er_tripreimburse_cardgrid is checked before each call goes to a
 * shared TripReimBillOpenApiService, and buildResult turns its success flag into code "200" or
 * "500".
 */
package kd.fi.er.web.openapi;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.TripReimBillOpenApiService;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单 OpenAPI Controller
 * 提供字段联动、提交、保存、下推付款单和下推代发处理单接口。
 *
 * @see TripReimBillOpenApiService
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/reimbill")
public class TripReimBillOpenApiController {

    private static final Log logger = LogFactory.getLog(TripReimBillOpenApiController.class);
    /**
     * Entity id used for every per-bill permission check in this controller.
     */
    private static final String ENTITY_ID = "er_tripreimburse_cardgrid";

    /**
     * One service instance per controller, shared by all endpoints.
     */
    private final TripReimBillOpenApiService service = new TripReimBillOpenApiService();

    /**
     * 字段联动
     * <p>
     * 请求参数包含 billId（单据ID）和 pageId（页面ID），二者至少有一个。
     *
     * @param changeData 请求参数 JSON
     * @return 字段联动结果
     */
    @ApiPostMapping("/fieldChange")
    public CustomApiResult<Object> fieldChange(@ApiParam(value = "requestjson", required = true)
                                                JSONObject changeData) {
        // This user-level check runs before the empty-body check, so a caller lacking operate
        // permission on bos_user gets the permission error even for an empty body.
        long currUserId = RequestContext.get().getCurrUserId();
        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user",
                currUserId)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }
        if (changeData == null || changeData.isEmpty()) {
            logger.info("字段联动,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }

        logger.info("字段联动, keys={}", changeData.keySet());

        Long billId = changeData.getLong("billId");
        String pageId = changeData.getString("pageId");
        // A billId of 0 counts the same as an absent one. For example, billId 0 with an empty
        // pageId is rejected, while billId 0 with pageId "p1" passes.
        if ((billId == null || billId == 0L) && StringUtils.isEmpty(pageId)) {
            return CustomApiResult.fail("500", "billId and pageId is all null");
        }
        // 检查是否有权限操作该单据
        if ((billId != null && billId != 0L) && !ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID,
                billId)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }
        // The service receives billId, pageId and the whole request; billId may still be null or 0
        // here when only pageId was given.
        Map<String, Object> result = service.triggerFieldChange(billId, pageId, changeData);
        return buildResult(result);
    }

    /**
     * 保存并提交报销单
     * <p>
     * 请求参数包含 billId（单据ID）和 pageId（页面ID），二者至少有一个。
     *
     * @param card 卡片数据 JSON
     * @return 操作结果
     */
    @ApiPostMapping("/submit")
    public CustomApiResult<Object> submitData(@ApiParam(value = "requestjson", required = true)
                                               JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("报销单提交,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }

        logger.info("报销单提交, keys={}", card.keySet());

        // Both identifiers come from the top level of the card.
        Long billId = card.getLong("billId");
        String pageId = card.getString("pageId");
        if ((billId == null || billId == 0L) && StringUtils.isEmpty(pageId)) {
            return CustomApiResult.fail("500", "billId and pageId cannot both be empty");
        }
        // 检查是否有权限操作该单据
        if ((billId != null && billId != 0L) && !ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID,
                billId)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }

        // billId may be null or 0 when passed on; the service then has only pageId to work with.
        Map<String, Object> result = service.submitBill(billId, pageId, card);
        return buildResult(result);
    }

    /**
     * 保存不提交
     * <p>
     * 请求参数与 submit 相同。
     *
     * @param card 卡片数据 JSON
     * @return 操作结果
     */
    @ApiPostMapping("/save")
    public CustomApiResult<Object> saveData(@ApiParam(value = "requestjson", required = true)
                                            JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("报销单保存,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }

        logger.info("报销单保存, keys={}", card.keySet());

        // Same validation and permission rule as submitData.
        Long billId = card.getLong("billId");
        String pageId = card.getString("pageId");
        if ((billId == null || billId == 0L) && StringUtils.isEmpty(pageId)) {
            return CustomApiResult.fail("500", "billId and pageId cannot both be empty");
        }
        // 检查是否有权限操作该单据
        if ((billId != null && billId != 0L) && !ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID,
                billId)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }
        // The same billId and pageId pair reaches the service, and only the service call differs
        // from submitData.
        Map<String, Object> result = service.saveBill(billId, pageId, card);
        return buildResult(result);
    }

    /**
     * 构建 CustomApiResult
     */
    private CustomApiResult<Object> buildResult(Map<String, Object> result) {
        CustomApiResult<Object> apiResult = new CustomApiResult<>();
        // Success means exactly Boolean.TRUE under "success"; any other value produces code "500".
        if (Boolean.TRUE.equals(result.get("success"))) {
            apiResult.setErrorCode("200");
            apiResult.setData(result);
        } else {
            apiResult.setErrorCode("500");
            // A missing message becomes the text "null". The map is attached as data in both
            // branches.
            apiResult.setMessage(String.valueOf(result.get("message")));
            apiResult.setData(result);
        }
        return apiResult;
    }

    /**
     * 下推生成付款单
     *
     * @param param 请求参数 JSON，包含 sourceBillId（差旅报销单ID）
     * @return 操作结果
     */
    @ApiPostMapping(value = "/pushPayment", desc = "下推生成付款单")
    public CustomApiResult<Object> pushPaymentBill(
            @ApiParam(value = "requestjson", required = true) JSONObject param) {
        if (param == null || param.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        // Only null is rejected here; unlike billId above, a sourceBillId of 0 goes on to the
        // permission check.
        Long sourceBillId = param.getLong("sourceBillId");
        if (sourceBillId == null) {
            return CustomApiResult.fail("500", "sourceBillId is required");
        }
        if (!ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID, sourceBillId)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }
        logger.info("差旅报销单下推生成付款单, sourceBillId={}", sourceBillId);
        // The id is checked against the travel reimbursement entity, since it names the source
        // bill being pushed from.
        return buildResult(service.pushPaymentBill(sourceBillId));
    }

    /**
     * 下推生成代发处理单
     *
     * @param param 请求参数 JSON，包含 sourceBillId（差旅报销单ID）
     * @return 操作结果
     */
    @ApiPostMapping(value = "/pushAgentPay", desc = "下推生成代发处理单")
    public CustomApiResult<Object> pushAgentPayBill(
            @ApiParam(value = "requestjson", required = true) JSONObject param) {
        if (param == null || param.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        // Same rule as pushPaymentBill: only a missing sourceBillId is rejected.
        Long sourceBillId = param.getLong("sourceBillId");
        if (sourceBillId == null) {
            return CustomApiResult.fail("500", "sourceBillId is required");
        }
        if (!ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID, sourceBillId)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }
        logger.info("差旅报销单下推生成代发处理单, sourceBillId={}", sourceBillId);
        // Only the service operation differs from pushPaymentBill; validation, permission and
        // result building are identical.
        return buildResult(service.pushAgentPayBill(sourceBillId));
    }
}
