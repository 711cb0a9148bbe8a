/*
 * Exposes an Open API endpoint that looks up organizations by name for a given user id. Both
 * parameters are checked for presence, the caller's operate permission on bos_user is verified,
 * then DeptOpenApiService returns the matching DeptDTO list, which is passed back as is;
 * validation, permission, empty-result and exception cases each map to an HTTP-coded failure.
 */
package kd.fi.er.webapi.dept;

import java.io.Serializable;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.DeptOpenApiService;
import kd.fi.er.business.ai.service.dto.DeptDTO;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/dept")
public class DeptOpenApiController implements Serializable {

    private static final Log logger = LogFactory.getLog(DeptOpenApiController.class);
    private final DeptOpenApiService service = new DeptOpenApiService();

    @ApiGetMapping(value = "/query", desc = "根据名称查询组织信息")
    public CustomApiResult<@ApiResponseBody("查询结果") List<DeptDTO>> queryByName(
            @ApiParam(value = "组织名称", required = true) String name,
            @ApiParam(value = "用户ID", required = true) Long userId) {
        // Only this emptiness check trims the name; the service receives it with any surrounding
        // spaces kept.
        if (name == null || name.trim().isEmpty()) {
            logger.info("组织查询, 参数name为空");
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "Parameter 'name' cannot be empty");
        }
        // userId is a boxed Long, so an omitted value arrives as null and is caught here.
        if (userId == null) {
            logger.info("组织查询, 参数userId为空");
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "Parameter 'userId' cannot be empty");
        }
        // Permission is checked for the caller from the request context, not for the supplied
        // userId.
        long currUserId = RequestContext.get().getCurrUserId();
        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", currUserId)) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                    "no permission to operate this user");
        }
        logger.info("根据名称查询组织, name={}, userId={}", name, userId);
        try {
            List<DeptDTO> data = service.queryOrgByName(name, userId);
            // A null or empty list is reported as not found rather than as a success with no data,
            // so callers see status false when nothing matches.
            if (data == null || data.isEmpty()) {
                return CustomApiResult.fail(ApiErrorCode.HTTP_NOT_FOUND.getStatusCode(), "No matching organization found");
            }
            return CustomApiResult.success(data);
        } catch (Exception e) {
            logger.error("查询组织异常, name={}, userId={}", name, userId, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), "Failed to query organization: " + e.getMessage());
        }
    }
}
