/*
 * Exposes three GET endpoints under /combodata around a form view lifecycle. init creates a view
 * for an entity type and returns its pageId. query reads a combo field's options from that pageId
 * or directly from an entity type. destroy releases a view by its pageId. String parameters are
 * trimmed before they reach the shared ComboDataOpenApiService. Results are built with
 * CustomApiResult.success or fail using ApiErrorCode status codes. Of the three endpoints, only
 * query checks the caller's permission.
 */
package kd.fi.er.webapi.combodata;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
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
import kd.fi.er.business.ai.service.ComboDataOpenApiService;
import kd.fi.er.business.ai.service.dto.ComboDataDTO;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

/**
 * 下拉列表枚举值查询 REST API
 *
 * <ul>
 *   <li>GET /combodata/init   — 初始化表单视图</li>
 *   <li>GET /combodata/destroy — 销毁表单视图</li>
 *   <li>GET /combodata/query  — 查询下拉列表枚举值</li>
 * </ul>
 *
 * @see ComboDataOpenApiService
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/combodata")
public class ComboDataOpenApiController implements Serializable {

    private static final Log logger = LogFactory.getLog(ComboDataOpenApiController.class);

    /**
     * One service instance is created with the controller and used by all three endpoints.
     */
    private final ComboDataOpenApiService service = new ComboDataOpenApiService();

    /**
     * 初始化表单视图，获取 pageId
     *
     * @param entityType 表单标识
     * @param userId     用户ID（可选）
     * @return result = { "pageId": "..." } 成功时返回 pageId，失败时返回错误信息
     */
    @ApiGetMapping(value = "/init", desc = "初始化表单视图")
    public CustomApiResult<@ApiResponseBody("初始化结果") Map<String, String>> init(
            @ApiParam(value = "表单标识", required = true) String entityType,
            @ApiParam("用户ID") Long userId) {

        // A value that is blank after trimming is rejected as a bad request. The trimmed value is
        // passed on, so " abc " and "abc" initialise the same entity type.
        if (entityType == null || entityType.trim().isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                    "Parameter 'entityType' cannot be empty");
        }
        try {
            String pageId = service.initFormView(entityType.trim(), userId);
            // A null pageId from the service without an exception is also reported as an internal
            // error, so the success path always carries a non-null pageId.
            if (pageId == null) {
                return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
                        "Failed to initialize form view");
            }
            // The data is an immutable single-entry map with the key "pageId", which callers pass
            // to /query and /destroy.
            Map<String, String> data = Collections.singletonMap("pageId", pageId);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            logger.error("初始化表单视图异常, entityType={}", entityType, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
                    "Failed to initialize: " + e.getMessage());
        }
    }

    /**
     * 销毁表单视图
     *
     * @param pageId 页面ID
     * @return result = "ok" 表示销毁成功
     */
    @ApiGetMapping(value = "/destroy", desc = "销毁表单视图")
    public CustomApiResult<@ApiResponseBody("销毁结果") String> destroy(
            @ApiParam(value = "页面ID", required = true) String pageId) {

        if (pageId == null || pageId.trim().isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                    "Parameter 'pageId' cannot be empty");
        }
        try {
            // Returns "ok" whenever the service returns without throwing. No permission check is
            // made here.
            service.destroyFormView(pageId.trim());
            return CustomApiResult.success("ok");
        } catch (Exception e) {
            logger.error("销毁表单视图异常, pageId={}", pageId, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
                    "Failed to destroy: " + e.getMessage());
        }
    }

    /**
     * 查询下拉列表枚举值
     *
     * <p>根据 pageId 或 entityType 查询</p>
     *
     * @param comboFieldName 下拉列表字段标识（必填）
     * @param entityType     表单标识（与 pageId 二选一）
     * @param pageId         页面ID（与 entityType 二选一）
     * @param userId         用户ID（可选）
     * @return 枚举值 DTO 列表
     */
    @ApiGetMapping(value = "/query", desc = "查询下拉列表枚举值")
    public CustomApiResult<@ApiResponseBody("查询结果") List<ComboDataDTO>> query(
            @ApiParam(value = "下拉列表字段标识", required = true) String comboFieldName,
            @ApiParam("表单标识") String entityType,
            @ApiParam("页面ID") String pageId,
            @ApiParam("用户ID") Long userId) {

        // The permission check comes before parameter validation. Its failure uses the literal
        // code "500" instead of an ApiErrorCode value.
        long currUserId = RequestContext.get().getCurrUserId();
        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", currUserId)) {
            return CustomApiResult.fail("500", "no permission to operate this bill");
        }

        if (comboFieldName == null || comboFieldName.trim().isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                    "Parameter 'comboFieldName' cannot be empty");
        }

        // Whitespace-only values count as absent and are passed to the service as null. When both
        // values are supplied, both are passed and the service decides which one to use.
        boolean hasPageId = pageId != null && !pageId.trim().isEmpty();
        boolean hasEntityType = entityType != null && !entityType.trim().isEmpty();

        if (!hasPageId && !hasEntityType) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                    "Either 'pageId' or 'entityType' must be provided");
        }

        logger.info("查询下拉列表枚举值, comboFieldName={}, entityType={}, pageId={}, userId={}",
                comboFieldName, entityType, pageId, userId);

        try {
            List<ComboDataDTO> data = service.queryComboData(
                    comboFieldName.trim(),
                    hasEntityType ? entityType.trim() : null,
                    hasPageId ? pageId.trim() : null,
                    userId
            );
            // Unlike selectableAppliers, a null or empty result is reported as a not-found
            // failure, not as an empty success.
            if (data == null || data.isEmpty()) {
                return CustomApiResult.fail(ApiErrorCode.HTTP_NOT_FOUND.getStatusCode(),
                        "No combo data found");
            }
            return CustomApiResult.success(data);
        } catch (Exception e) {
            // The log entry records only comboFieldName. The entityType and pageId for the request
            // appear in the info log written before the call.
            logger.error("查询下拉列表枚举值异常, comboFieldName={}", comboFieldName, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
                    "Failed to query combo data: " + e.getMessage());
        }
    }
}
