/*
 * Serves a GET endpoint that returns the logged-in user's historical reimbursement business items
 * from HistoryReimburseBizitemService, extended with an ai_context block that tells an AI caller
 * what data was queried and what step to take next. The request's userId is replaced by the
 * context user before both the permission check and the service call. appendAiContext then edits
 * the map returned by the service in place.
 */
package kd.fi.er.webapi.reimburse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.HistoryReimburseBizitemService;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

@ApiController(value="fi-er", desc="费用核算")
@ApiMapping("/service")
public class ApiHistoryReimburseController {

    private static final Log logger = LogFactory.getLog(ApiHistoryReimburseController.class);
    private final HistoryReimburseBizitemService service;

    /**
     * The no-argument constructor builds its own service, while the second constructor lets a
     * different service instance be supplied.
     */
    public ApiHistoryReimburseController() {
        this(new HistoryReimburseBizitemService());
    }

    public ApiHistoryReimburseController(HistoryReimburseBizitemService service) {
        this.service = service;
    }
    
    /**
     * 历史业务事项查询
     * 内部固定获取当前登录人信息，不使用传入的userId
     */
    @ApiGetMapping(value = "/getUserHabitMemory", desc = "历史业务事项查询")
    public CustomApiResult<Map<String, Object>> getUserHabitMemory(@ApiParam("用户ID") Long userId) {
        logger.info("历史业务事项查询, userId={}", userId);
        try {
            // 固定获取当前登录人信息，忽略传入的userId参数
            userId = RequestContext.get().getCurrUserId();
            
            if (!ErPermissionServiceHelper.checkOperateAuth("bos_user",userId)) {
                return CustomApiResult.fail("er.500001", "no permission to operate this user");
            }
            // 查询历史业务事项并附加AI上下文
            Map<String, Object> result = service.queryUserHabitMemory(userId);
            // If the service returns null, the put inside appendAiContext throws a
            // NullPointerException, and the catch below turns it into an er.500001 failure.
            appendAiContext(result);
            logger.info("历史业务事项查询成功, userId={}", userId);
            return CustomApiResult.success(result);
        } catch(Exception e) {
            // Here userId is the context user if the reassignment ran, and otherwise the value
            // sent by the caller.
            logger.error("历史业务事项查询异常, userId={}", userId, e);
            return CustomApiResult.fail("er.500001", String.format(ResManager.loadKDString("历史业务事项查询异常：%1$s。", "ER-D-784657", "fi-er-webapi"), e.getMessage()));
        }
    }

    /**
     * Adds the ai_context key, or replaces it if the service already set one. LinkedHashMap keeps
     * action_completed, data_scope and next_actions in insertion order, and next_actions holds a
     * single entry, select_biz_item.
     */
    private void appendAiContext(Map<String, Object> result) {
        Map<String, Object> aiContext = new LinkedHashMap<>();
        aiContext.put("action_completed", "query");
        aiContext.put("data_scope", ResManager.loadKDString("近一年已审核通过、等待付款、已付款、关闭的费用报销单和差旅报销单。", "ER-D-575135", "fi-er-webapi"));

        List<Map<String, Object>> nextActions = new ArrayList<>();
        Map<String, Object> selectBizItem = new LinkedHashMap<>();
        selectBizItem.put("action", "select_biz_item");
        selectBizItem.put("description", ResManager.loadKDString("根据统计数据中的frequent_combinations，为用户选择合适的业务事项。", "ER-D-817467", "fi-er-webapi"));
        nextActions.add(selectBizItem);
        aiContext.put("next_actions", nextActions);
        result.put("ai_context", aiContext);
    }

}
