/*
 * Exposes two POST endpoints under /common: a keyword search for people, filterable by bill type
 * and department, and a lookup of a bill's approval flow. Both take a JSON body that may arrive
 * wrapped as a requestjson string. Each one unwraps the body, checks operate permission and
 * delegates to one shared CommonQueryService. The service's output is then turned into a
 * CustomApiResult whose errorCode is "200" on success and "500" on any failure.
 */
package kd.fi.er.web.openapi;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.CommonQueryService;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

/**
 * 通用查询 API Controller
 * <p>
 * 提供人员搜索和审批流查询接口。
 *
 * @see kd.fi.er.business.ai.service.CommonQueryService
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/common")
public class CommonQueryOpenApiController {

    private static final Log logger = LogFactory.getLog(CommonQueryOpenApiController.class);

    /**
     * Created once per controller instance and used by both endpoints; the controller itself keeps
     * no per-request state.
     */
    private final CommonQueryService service = new CommonQueryService();

    /**
     * 搜索申请人/经办人/出差人
     *
     * @param param 请求参数，包含 keyword（关键字）、billtype（可选，单据类型）、deptId（可选，部门ID）
     * @return 匹配结果列表
     */
    @ApiPostMapping("/queryAppliers")
    public CustomApiResult<Object> queryAppliers(
            @ApiParam(value = "requestjson", required = true) JSONObject param) {
        // Emptiness is tested before unwrapping, so a body holding only a requestjson key passes
        // this check even if its inner JSON is empty.
        if (param == null || param.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        param = unwrapParam(param);

        String keyword = param.getString("keyword");
        String billtype = param.getString("billtype");
        // fastjson's getLong gives null for a missing key, so an absent deptId reaches the service
        // as null rather than 0.
        Long deptId = param.getLong("deptId");

        // 检查当前用户对人员实体的操作权限
        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("500", "no permission to operate this user");
        }

        // deptId is not logged, only keyword and billtype.
        logger.info("queryAppliers, keyword={}, billtype={}", keyword, billtype);

        try {
            // Only the keyword is trimmed, so "  li " is searched as "li"; null passes through
            // untouched. Any exception thrown by the service is caught below and its message is
            // returned with code "500".
            List<Map<String, Object>> result =
                    service.queryAppliers(keyword != null ? keyword.trim() : null, billtype, deptId);
            CustomApiResult<Object> apiResult = new CustomApiResult<>();
            apiResult.setErrorCode("200");
            apiResult.setData(result);
            return apiResult;
        } catch (Exception e) {
            logger.error("queryAppliers error", e);
            return CustomApiResult.fail("500", e.getMessage());
        }
    }

    /**
     * 解包请求参数
     * <p>
     * 如果参数被 {"requestjson": "..."} 包裹，提取出真正的 json 参数。
     * </p>
     */
    private JSONObject unwrapParam(JSONObject param) {
        // The parsed inner string replaces the whole object, so any other top-level keys are
        // dropped: {"requestjson":"{\"keyword\":\"li\"}","x":1} becomes {"keyword":"li"}.
        if (param.containsKey("requestjson")) {
            return JSONObject.parseObject(param.getString("requestjson"));
        }
        return param;
    }

    /**
     * 查询单据审批流信息
     *
     * @param param 请求参数，包含 formId（实体ID）、id（单据ID）
     * @return 审批流信息
     */
    @ApiPostMapping("/process")
    public CustomApiResult<Object> queryProcessInfo(
            @ApiParam(value = "requestjson", required = true) JSONObject param) {
        if (param == null || param.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        param = unwrapParam(param);

        String formId = param.getString("formId");
        Long id = param.getLong("id");

        // Both values are required before the permission check, because that check needs the
        // entity id and the bill id.
        if (formId == null || formId.isEmpty() || id == null) {
            return CustomApiResult.fail("500", "formId and id are required");
        }

        // 检查用户是否有对应单据的操作权限
        if (!ErPermissionServiceHelper.checkOperateAuth(formId, id)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }

        logger.info("queryProcessInfo, formId={}, id={}", formId, id);

        Map<String, Object> result = service.queryProcessInfo(formId, id);

        CustomApiResult<Object> apiResult = new CustomApiResult<>();
        // Success means exactly Boolean.TRUE under "success"; a missing key or the string "true"
        // takes the failure branch.
        if (Boolean.TRUE.equals(result.get("success"))) {
            apiResult.setErrorCode("200");
            apiResult.setData(result);
        } else {
            apiResult.setErrorCode("500");
            // String.valueOf turns a missing message into the text "null"; the whole service map
            // is returned as data in both branches.
            apiResult.setMessage(String.valueOf(result.get("message")));
            apiResult.setData(result);
        }
        return apiResult;
    }
}
