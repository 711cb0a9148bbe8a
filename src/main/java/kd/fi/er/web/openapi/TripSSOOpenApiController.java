/*
 * Returns SSO login URLs for every available organization to a caller who has operate permission
 * on their own user record. The body is optional and may be wrapped in a requestjson string, which
 * unwrapParam parses before the permission check. The service returns a map whose success flag
 * sets error code 200 or 500, and any exception from the service is logged and returned as a
 * failure carrying its message.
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
import kd.fi.er.business.ai.service.TripSSOOpenApiService;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

/**
 * 出差系统SSO单点登录OpenAPI控制器
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/trip")
public class TripSSOOpenApiController {

    private static final Log logger = LogFactory.getLog(TripSSOOpenApiController.class);

    private final TripSSOOpenApiService service = new TripSSOOpenApiService();

    /**
     * 获取所有可用组织的SSO登录URL
     */
    @ApiPostMapping("/sso/allLoginUrls")
    public CustomApiResult<Object> getAllLoginUrls(
            @ApiParam(value = "requestjson", required = false)
            JSONObject param) {

        // The body is optional, so a missing one becomes an empty object and the later
        // businessType lookup just logs null.
        if (param == null) {
            param = new JSONObject();
        }

        param = unwrapParam(param);
        if (!ErPermissionServiceHelper
                .checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("500", "no permission to operate this user");
        }
        logger.info("getAllLoginUrls, businessType={}", param.getString("businessType"));

        // Exceptions from the service are caught here and do not propagate; the caller gets a 500
        // result with the exception message.
        try {
            Map<String, Object> result = service.getAllLoginUrls(param);
            CustomApiResult<Object> apiResult = new CustomApiResult<>();
            // Only a Boolean TRUE success flag gives 200; otherwise the message and the full map
            // are returned under 500.
            if (Boolean.TRUE.equals(result.get("success"))) {
                apiResult.setErrorCode("200");
                apiResult.setData(result);
            } else {
                apiResult.setErrorCode("500");
                apiResult.setMessage(String.valueOf(result.get("message")));
                apiResult.setData(result);
            }
            return apiResult;
        } catch (Exception e) {
            logger.error("getAllLoginUrls error", e);
            return CustomApiResult.fail("500", e.getMessage());
        }
    }

    /**
     * 解包嵌套参数
     */
    private JSONObject unwrapParam(JSONObject param) {
        // A requestjson string replaces the whole body; no string values are turned into arrays.
        // A null or empty requestjson counts as no body.
        if (param.containsKey("requestjson")) {
            JSONObject inner = JSONObject.parseObject(param.getString("requestjson"));
            return inner == null ? new JSONObject() : inner;
        }
        return param;
    }
}
