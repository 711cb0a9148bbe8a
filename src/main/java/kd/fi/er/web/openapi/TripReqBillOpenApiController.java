/*
 * Exposes travel request bill operations as open API endpoints, from save, submit, unsubmit and
 * invalidation through approval process lookup to pushing down change, loan and reimbursement
 * bills. Each endpoint rejects a null or empty body, unwraps the payload with unwrapCard, and
 * checks operate permission on the bill entity or the user. Only after those checks does it
 * delegate to the shared TripReqBillOpenApiService. Service results come back as maps and are
 * turned into a CustomApiResult by buildResult, which picks the error code from the map's success
 * flag.
 */
package kd.fi.er.web.openapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.TripReqBillOpenApiService;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

/**
 * 出差申请单开放API控制器
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/reqbill")
public class TripReqBillOpenApiController {

    private static final Log logger = LogFactory.getLog(TripReqBillOpenApiController.class);
    /**
     * Entity key passed to every bill-level permission check, so a bill id is always checked
     * against this entity.
     */
    private static final String ENTITY_ID = "er_tripreqbill_inter";

    /**
     * One service instance per controller; every endpoint delegates its bill work to it.
     */
    private final TripReqBillOpenApiService service = new TripReqBillOpenApiService();

    /**
     * 数据保存
     */
    @ApiPostMapping("/save")
    public CustomApiResult<Object> saveData(@ApiParam(value = "requestjson", required = true) JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("数据保存,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }
        logger.info("数据进行保存, keys={}", card.keySet());

        // Unwrapping must come before reading head, because a client may send the whole bill as a
        // requestjson string.
        card = unwrapCard(card);
        JSONObject head = card.getJSONObject("head");
        // The bill id lives under head here; a missing head or id means the card describes a new
        // bill.
        Long id = head != null ? head.getLong("id") : null;

        Map<String, Object> result;
        // A present id selects update-and-save, with a permission check on that bill first;
        // otherwise a new bill is created without a bill-level check.
        if (id != null) {
            if (!ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID, id)) {
                return CustomApiResult.fail("500", "no permission to operate this bill");
            }
            result = this.service.updateAndSaveBill(id, card);
        } else {
            result = this.service.saveBill(card);
        }

        return this.buildResult(result);
    }

    /**
     * 数据进行单据提交
     */
    @ApiPostMapping("/submit")
    public CustomApiResult<Object> submitData(@ApiParam(value = "requestjson", required = true) JSONObject card) {
        // Submission first requires operate permission on the calling user, before the body is
        // even inspected.
        long currUserId = RequestContext.get().getCurrUserId();
        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", currUserId)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }
        if (card == null || card.isEmpty()) {
            logger.info("单据提交,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }
        logger.info("数据进行提交, keys={}", card.keySet());

        card = unwrapCard(card);
        JSONObject head = card.getJSONObject("head");
        Long id = head != null ? head.getLong("id") : null;

        // 权限校验：单据ID
        if (id != null && !ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID, id)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }

        // 新单：先保存获取 billId，再提交
        if (id == null) {
            // A new bill must be saved first to obtain an id to submit; a failed save is returned
            // as is, and submit is never called.
            Map<String, Object> saveResult = this.service.saveBill(card);
            if (!Boolean.TRUE.equals(saveResult.get("success"))) {
                return this.buildResult(saveResult);
            }
            // billId is taken as text and parsed, so a numeric or string id both work; if billId
            // is absent, String.valueOf gives "null" and parseLong throws NumberFormatException.
            id = Long.parseLong(String.valueOf(saveResult.get("billId")));
        }

        Map<String, Object> result = this.service.submitBill(id, card);
        // On a failed submit the id is added to the result, so a caller whose new bill was saved
        // but not submitted still learns its id and can retry with it.
        if (!Boolean.TRUE.equals(result.get("success"))) {
            result.put("billId", String.valueOf(id));
        }

        return this.buildResult(result);
    }

    /**
     * 数据进行撤销提交
     */
    @ApiPostMapping("/unsubmit")
    public CustomApiResult<Object> unsubmitData(@ApiParam(value = "requestjson", required = true) JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("撤销提交,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }
        logger.info("数据进行撤销提交, keys={}", card.keySet());

        card = unwrapCard(card);
        // Unlike save and submit, unsubmit reads the bill id from the top level of the card, not
        // from head.
        Long id = card.getLong("id");
        if (id == null) {
            return CustomApiResult.fail("500", "bill id is required for unsubmit");
        }

        if (!ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID, id)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }

        Map<String, Object> result = this.service.unsubmitBill(id);
        return this.buildResult(result);
    }

    /**
     * 数据进行作废
     */
    @ApiPostMapping("/invalid")
    public CustomApiResult<Object> invalidData(@ApiParam(value = "requestjson", required = true) JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("单据作废,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }
        logger.info("数据进行作废, keys={}", card.keySet());

        card = unwrapCard(card);
        // Invalidation also takes the bill id from the top level, and stops before any permission
        // check when it is missing.
        Long id = card.getLong("id");
        if (id == null) {
            return CustomApiResult.fail("500", "bill id is required for invalid");
        }

        if (!ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID, id)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }

        Map<String, Object> result = this.service.invalidBill(id);
        return this.buildResult(result);
    }

    /**
     * 查询用户可变更行程的出差申请单
     */
    @ApiPostMapping("/changeable")
    public CustomApiResult<Object> queryChangeableBills(@ApiParam(value = "requestjson", required = true) JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("查询可变更行程,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }
        logger.info("查询可变更行程的出差申请单, keys={}", card.keySet());

        card = unwrapCard(card);
        // The query targets the given userId, and permission is checked on that user rather than
        // on the caller.
        Long userId = card.getLong("userId");
        if (userId == null) {
            return CustomApiResult.fail("500", "userId is required for changeable query");
        }

        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", userId)) {
            return CustomApiResult.fail("500", "no permission to operate this user");
        }

        Map<String, Object> result = this.service.queryChangeableBills(userId);
        return this.buildResult(result);
    }

    /**
     * 查询出差申请单审批流程信息
     */
    @ApiPostMapping("/process")
    public CustomApiResult<Object> queryProcessInfo(@ApiParam(value = "requestjson", required = true) JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("查询审批流程,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }
        logger.info("查询审批流程, keys={}", card.keySet());

        card = unwrapCard(card);
        // The process query reads the bill id from the top level and needs permission on that
        // bill.
        Long id = card.getLong("id");
        if (id == null) {
            return CustomApiResult.fail("500", "bill id is required for process query");
        }

        if (!ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID, id)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }

        Map<String, Object> result = this.service.queryProcessInfo(id);
        return this.buildResult(result);
    }

    /**
     * 下推生成行程变更单
     */
    @ApiPostMapping(value = "/pushChange", desc = "下推生成行程变更单")
    public CustomApiResult<Object> pushChangeBill(
            @ApiParam(value = "requestjson", required = true) JSONObject param) {
        if (param == null || param.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        param = unwrapCard(param);
        Long sourceBillId = param.getLong("sourceBillId");
        if (sourceBillId == null) {
            return CustomApiResult.fail("500", "sourceBillId is required");
        }
        if (!ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID, sourceBillId)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }
        logger.info("行程变更-下推生成变更单, sourceBillId={}", sourceBillId);
        return buildResult(service.pushChangeBill(sourceBillId));
    }

    /**
     * 下推生成日常借款单
     */
    @ApiPostMapping(value = "/pushLoan", desc = "下推生成日常借款单")
    public CustomApiResult<Object> pushLoanBill(
            @ApiParam(value = "requestjson", required = true) JSONObject param) {
        if (param == null || param.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        // The loan push follows the same rules as the change push: it reads sourceBillId from the
        // unwrapped body and requires permission on the source bill.
        param = unwrapCard(param);
        Long sourceBillId = param.getLong("sourceBillId");
        if (sourceBillId == null) {
            return CustomApiResult.fail("500", "sourceBillId is required");
        }
        if (!ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID, sourceBillId)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }
        logger.info("下推生成借款单, sourceBillId={}", sourceBillId);
        return buildResult(service.pushLoanBill(sourceBillId));
    }

    /**
     * 查询待报销出差申请并按需自动报销
     */
    @ApiGetMapping(value = "/queryAndAutoReimburse", desc = "查询待报销出差申请单并按需自动报销")
    public CustomApiResult<Object> queryAndAutoReimburse() {
        logger.info("查询待报销出差申请单并按需自动报销");
        // No body is taken; permission is checked on the calling user, and the service decides
        // which bills qualify.
        if (!ErPermissionServiceHelper.checkOperateAuth(
                "bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("500", "no permission to operate this user");
        }
        return buildResult(service.queryAndAutoReimburse());
    }

    /**
     * 下推生成差旅报销单（智能报销）
     */
    @ApiPostMapping(value = "/pushReimburse", desc = "下推生成差旅报销单(智能报销)")
    public CustomApiResult<Object> pushReimburse(
            @ApiParam(value = "requestjson", required = true) JSONObject param) {
        if (param == null || param.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        // Unwrapping here also turns a billIds value sent as a string such as "[101,102]" into a
        // JSONArray.
        param = unwrapCard(param);
        JSONArray idArray = param.getJSONArray("billIds");
        if (idArray == null || idArray.isEmpty()) {
            return CustomApiResult.fail("500", "billIds is required");
        }
        List<Long> reqBillIds = new ArrayList<Long>(idArray.size());
        // Null entries are skipped, so [101,null,102] yields [101,102]; an array of only nulls
        // leaves an empty list, which is still passed on.
        for (int i = 0; i < idArray.size(); i++) {
            Long id = idArray.getLong(i);
            if (id != null) {
                reqBillIds.add(id);
            }
        }
        // Every id must pass its permission check; the first denial rejects the whole batch before
        // the service is called.
        for (Long reqBillId : reqBillIds) {
            if (!ErPermissionServiceHelper.checkOperateAuth(ENTITY_ID, reqBillId)) {
                return CustomApiResult.fail("500", "no permission to operate this bill");
            }
        }
        logger.info("智能报销下推生成差旅报销单, billIds={}", reqBillIds);
        return buildResult(service.pushReimburse(reqBillIds));
    }

    /**
     * 解包 card 参数
     * 外层带有 requestjson 字符串时先解析为 JSONObject，
     * 再将以 [ 开头的字符串字段还原为 JSONArray
     */
    private JSONObject unwrapCard(JSONObject card) {
        // When requestjson is present, the outer object is replaced entirely and any other outer
        // keys are dropped.
        if (card.containsKey("requestjson")) {
            card = JSONObject.parseObject(card.getString("requestjson"));
        }
        // 遍历所有字段，将 String 类型且以 [ 开头的值还原为 JSONArray
        for (String key : card.keySet()) {
            Object val = card.get(key);
            // For example "entries": " [{\"a\":1}]" starts with [ after trimming and becomes a
            // one-element JSONArray, while "[abc" fails to parse and keeps its text.
            if (val instanceof String && ((String) val).trim().startsWith("[")) {
                try {
                    card.put(key, JSONArray.parseArray((String) val));
                } catch (Exception ignore) {
                    // 不是合法 JSON 数组字符串，保持原值
                }
            }
        }
        return card;
    }

    /**
     * 构建标准返回结果
     */
    private CustomApiResult<Object> buildResult(Map<String, Object> result) {
        CustomApiResult<Object> apiResult = new CustomApiResult<>();
        // Only a Boolean TRUE counts as success; a missing flag or the string "true" yields error
        // code 500.
        if (Boolean.TRUE.equals(result.get("success"))) {
            apiResult.setErrorCode("200");
            apiResult.setData(result);
        } else {
            apiResult.setErrorCode("500");
            apiResult.setMessage(String.valueOf(result.get("message")));
            // Data is set on failure too, so callers still get fields such as billId added to the
            // map.
            apiResult.setData(result);
        }
        return apiResult;
    }
}
