/*
 * Serves an open API GET endpoint that returns the department list of the calling user. The
 * handler takes the user id from the request context, checks operate permission on bos_user, then
 * asks the shared service for departments and wraps them with the id in a map. A denied check
 * gives 403, no departments gives 404, and a query failure gives 500.
 */
package kd.fi.er.webapi.user;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.UserOpenApiService;
import kd.fi.er.business.ai.service.dto.UserDTO;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

/**
 * 获取用户部门信息open api
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/user")
public class UserOpenApiController implements Serializable {

    private static final Log logger = LogFactory.getLog(UserOpenApiController.class);
    /**
     * One service instance per controller, reused by every call.
     */
    private final UserOpenApiService service = new UserOpenApiService();

    /**
     * 获取当前登录用户的部门信息
     * GET /user/queryByUserId
     *
     * @return 包含部门列表的响应结果
     */
    @ApiGetMapping(value = "/queryByUserId", desc = "查询当前用户部门信息")
    public CustomApiResult<@ApiResponseBody("查询结果") Map<String, Object>> queryByUserId() {
        long userId = RequestContext.get().getCurrUserId();
        logger.info("查询当前用户部门信息, userId={}", userId);
        // The permission check runs before the query and outside the try, so a denied user never
        // reaches the service.
        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", userId)) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_FORBIDDEN.getStatusCode(), "no permission to operate this user");
        }
        try {
            List<UserDTO> data = service.queryDeptByUserId(userId);
            // Null and an empty list are treated alike, giving 404 rather than a success with no
            // departments.
            if (data == null || data.isEmpty()) {
                return CustomApiResult.fail(ApiErrorCode.HTTP_NOT_FOUND.getStatusCode(), "No department information found for this user");
            }
            Map<String, Object> result = new HashMap<>(2);
            result.put("userId", userId);
            result.put("deptList", data);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            // The stack trace is logged, and the caller's 500 message carries only the exception
            // text.
            logger.error("查询部门异常, userId={}", userId, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
                    "Failed to query department: " + e.getMessage());
        }
    }

}
