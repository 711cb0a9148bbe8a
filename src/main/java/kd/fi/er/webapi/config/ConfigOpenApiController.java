/*
 * Serves one read-only Open API endpoint that returns a global parameter's value by key. The key
 * is checked for content, the caller's operate permission on bos_user is verified, and
 * ConfigOpenApiService supplies the value, which is wrapped in a single-entry map; each failure
 * becomes an HTTP-coded fail result.
 */
package kd.fi.er.webapi.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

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
import kd.fi.er.business.ai.service.ConfigOpenApiService;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

/**
 * Open API controller for global parameter configuration query.
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/config")
public class ConfigOpenApiController implements Serializable {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(ConfigOpenApiController.class);

    /**
     * 配置服务接口
     */
    private final ConfigOpenApiService service = new ConfigOpenApiService();

    /**
     * 查询全局参数配置
     *
     * @param key 配置参数key
     * @return 配置参数value
     */
    @ApiGetMapping(value = "/query", desc = "Query Global Parameter Configuration")
    public CustomApiResult<@ApiResponseBody("查询结果") Map<String, String>> query(
            @ApiParam(value = "参数key", required = true) String key) {
        // A blank key such as "   " is rejected before any permission check or lookup, so the
        // service never receives an empty key.
        if (key == null || key.trim().isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                    "Parameter 'key' cannot be empty");
        }
        // Permission is checked for the caller taken from the request context, and a refusal is
        // reported with the bad-request status code.
        long currUserId = RequestContext.get().getCurrUserId();
        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", currUserId)) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                    "no permission to operate this user");
        }
        logger.info("查询全局参数, key={}", key);
        try {
            // Only the trimmed key is used for the lookup, so "  a " queries "a", while the log
            // line above records the key untrimmed.
            String value = service.queryByKey(key.trim());
            // A missing value becomes an empty string, so a successful response always carries a
            // "value" entry and never null.
            if (value == null) {
                value = "";
            }
            Map<String, String> data = new HashMap<>(2);
            data.put("value", value);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            logger.error("查询全局参数异常, key={}", key, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
                    "Failed to query config: " + e.getMessage());
        }
    }
}
