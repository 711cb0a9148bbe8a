/*
 * Exposes GET endpoints under /basedata over a form-view and base-data service and a separate
 * expense-apply config service. init opens a form view and returns its pageId, query looks up F7
 * base data through either that pageId or an entityType, and destroy releases the pageId
 * afterwards. Endpoints that take a userId treat null or 0 as the current user and check operate
 * permission on "bos_user" for that ID; destroy and resolveFieldKey do no permission check. Bad
 * parameters and denied permission return the bad-request code, empty results return not-found,
 * and service failures or exceptions return the internal-error code.
 */
package kd.fi.er.webapi.basedata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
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
import kd.fi.er.business.ai.service.BaseDataOpenApiService;
import kd.fi.er.business.ai.service.ExpenseApplyConfigOpenApiService;
import kd.fi.er.business.ai.service.dto.BaseDataDTO;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

/**
 * 基础资料 OpenAPI 接口
 * 
 * <p>提供初始化表单、查询基础资料、注销释放等功能</p>
 * 
 * <p>接口列表：</p>
 * <ul>
 *   <li>GET /basedata/init - 初始化表单视图</li>
 *   <li>GET /basedata/destroy - 注销释放表单视图会话</li>
 *   <li>GET /basedata/query - 查询基础资料数据(支持名称模糊搜索)</li>
 *   <li>GET /basedata/resolveFieldKey - 根据中文字段名解析fieldKey</li>
 *   <li>GET /basedata/expenseApplyConfig - 查询费用申请单配置</li>
 * </ul>
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/basedata")
public class BaseDataOpenApiController implements Serializable {

    /**
     * Records each caught exception with its key parameters before the internal-error result is
     * returned.
     */
    private static final Log logger = LogFactory.getLog(BaseDataOpenApiController.class);
    
    /**
     * Used by init, destroy, query and resolveFieldKey.
     */
    private final BaseDataOpenApiService service;
    /**
     * Used only by queryExpenseApplyConfig.
     */
    private final ExpenseApplyConfigOpenApiService configService;
    
    /**
     * Both services are created here, so each controller instance has its own pair.
     */
    public BaseDataOpenApiController() {
        this.service = new BaseDataOpenApiService();
        this.configService = new ExpenseApplyConfigOpenApiService();
    }
    
    /**
     * 初始化表单视图
     * 
     * @param entityType 表单标识
     * @param userId 用户ID(可选,为空时使用当前用户)
     * @return 初始化结果包含pageId
     */
    @ApiGetMapping(value = "/init", desc = "初始化表单视图")
    public CustomApiResult<@ApiResponseBody("初始化结果") Map<String, String>> init(
            @ApiParam(value = "表单标识", required = true) String entityType,
            @ApiParam("用户ID") Long userId) {
        
        // 参数校验
        if (entityType == null || entityType.trim().isEmpty()) {
            // A whitespace-only entityType is rejected just like null; later code passes the
            // trimmed value on.
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), 
                "Parameter 'entityType' cannot be empty");
        }
        
        // userId 处理
        if (userId == null || userId == 0) {
            // A userId of 0 counts as missing: userId=0 resolves to the caller's ID. Permission is
            // then checked for whichever ID is used, so naming another user requires operate
            // rights on that user.
            userId = RequestContext.get().getCurrUserId();
        }
        
        // 权限验证
        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", userId)) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), 
                "no permission to operate this user");
        }
        
        try {
            String pageId = service.initFormView(entityType.trim(), userId);
            
            // A null pageId from the service is reported as an internal error rather than returned
            // as empty data.
            if (pageId == null) {
                return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), 
                    "Failed to initialize form view");
            }
            
            // The response data is a one-entry immutable map whose only key is "pageId".
            Map<String, String> data = Collections.singletonMap("pageId", pageId);
            return CustomApiResult.success(data);
            
        } catch (Exception e) {
            logger.error("初始化表单视图异常, entityType={}", entityType, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), 
                "Failed to initialize: " + e.getMessage());
        }
    }
    
    /**
     * 注销释放表单视图
     * 
     * <p>查询完成后调用此接口释放表单视图</p>
     * 
     * @param pageId 页面ID
     * @return 结果
     */
    @ApiGetMapping(value = "/destroy", desc = "销毁表单视图")
    public CustomApiResult<@ApiResponseBody("销毁结果") String> destroy(
            @ApiParam(value = "页面ID", required = true) String pageId) {
        
        // The only guard is the non-blank check, with no permission check; the trimmed pageId is
        // passed on.
        if (pageId == null || pageId.trim().isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), 
                "Parameter 'pageId' cannot be empty");
        }
        
        try {
            service.destroyFormView(pageId.trim());
            // "ok" is returned whenever destroyFormView completes without throwing.
            return CustomApiResult.success("ok");
            
        } catch (Exception e) {
            logger.error("销毁表单视图异常, pageId={}", pageId, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), 
                "Failed to destroy: " + e.getMessage());
        }
    }
    
    /**
     * 查询基础资料数据
     * 
     * <p>通过f7FieldName指定要查询的基础资料字段</p>
     * <p>可通过name参数进行名称模糊搜索,也可通过number参数进行编码搜索</p>
     * 
     * @param f7FieldName F7字段标识
     * @param entityType 表单标识(与pageId二选一)
     * @param pageId 页面ID(与entityType二选一)
     * @param userId 用户ID(可选,为空时使用当前用户)
     * @param name 名称模糊搜索关键字(可选)
     * @param number 编码搜索关键字(可选,优先进行精确匹配)
     * @return 基础资料数据列表(分为常用数据和可用数据)
     */
    @ApiGetMapping(value = "/query", desc = "查询基础资料数据")
    @SuppressWarnings("unchecked")
    public CustomApiResult<@ApiResponseBody("查询结果") Map<String, Object>> query(
            @ApiParam(value = "F7字段标识", required = true) String f7FieldName,
            @ApiParam("表单标识") String entityType,
            @ApiParam("页面ID") String pageId,
            @ApiParam("用户ID") Long userId,
            @ApiParam("名称模糊搜索") String name,
            @ApiParam("编码搜索(先精确后模糊)") String number) {
        
        // 参数校验
        if (f7FieldName == null || f7FieldName.trim().isEmpty()) {
            // Only f7FieldName is strictly required; the page or entity source is checked next.
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), 
                "Parameter 'f7FieldName' cannot be empty");
        }
        
        // pageId和entityType二选一
        boolean hasPageId = pageId != null && !pageId.trim().isEmpty();
        boolean hasEntityType = entityType != null && !entityType.trim().isEmpty();
        // Either value is enough. When both are given, both are trimmed and passed on, and this
        // method prefers neither.
        if (!hasPageId && !hasEntityType) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), 
                "Either 'pageId' or 'entityType' must be provided");
        }
        
        // userId 处理
        if (userId == null || userId == 0) {
            // Same fallback as init: null or 0 becomes the caller's own user ID before the
            // permission check.
            userId = RequestContext.get().getCurrUserId();
        }
        
        // 权限验证
        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", userId)) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), 
                "no permission to operate this user");
        }
        
        // The raw, untrimmed parameters are logged before the call.
        logger.info("查询基础资料, f7FieldName={}, entityType={}, pageId={}, userId={}", 
            f7FieldName, entityType, pageId, userId);
        
        try {
            // A blank entityType or pageId is sent as null rather than as an empty string; name
            // and number go through untrimmed and may be null.
            Map<String, Object> data = service.queryBaseData(
                f7FieldName.trim(), 
                hasEntityType ? entityType.trim() : null, 
                hasPageId ? pageId.trim() : null, 
                userId, 
                name,
                number);
            
            // 判断是否有数据返回
            Object frequent = data.get("frequentlyUsed");
            // The service's map is read under three keys: frequentlyUsed, available, and
            // availableHint.
            Object available = data.get("available");
            boolean hasHint = data.get("availableHint") != null;
            
            // A value that is not a List, including null, counts as empty. For example,
            // frequentlyUsed=[] and available=null with no availableHint gives not-found, while a
            // non-null availableHint makes the call succeed even with both lists empty.
            boolean frequentEmpty = !(frequent instanceof List) || ((List<?>) frequent).isEmpty();
            boolean availableEmpty = !(available instanceof List) || ((List<?>) available).isEmpty();
            
            if (frequentEmpty && availableEmpty && !hasHint) {
                return CustomApiResult.fail(ApiErrorCode.HTTP_NOT_FOUND.getStatusCode(), 
                    "No base data found");
            }
            
            // 转换BaseDataDTO为响应格式
            data.put("frequentlyUsed", toResponseList((List<BaseDataDTO>) frequent));
            // Both lists are replaced in the service's own map, so clients receive plain maps
            // instead of DTOs; any other keys, such as availableHint, pass through untouched.
            data.put("available", toResponseList((List<BaseDataDTO>) available));

            return CustomApiResult.success(data);
            
        } catch (Exception e) {
            logger.error("查询基础资料异常, f7FieldName={}", f7FieldName, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), 
                "Failed to query base data: " + e.getMessage());
        }
    }
    
    /**
     * 将BaseDataDTO列表转换为响应格式(仅输出核心字段)
     */
    private List<Map<String, Object>> toResponseList(List<BaseDataDTO> items) {
        // The result list is sized up front to the input, since exactly one map is produced per
        // DTO.
        List<Map<String, Object>> result = new ArrayList<>(items.size());
        for (BaseDataDTO dto : items) {
            // LinkedHashMap keeps the output key order id, number, name, extFields, and its
            // capacity of 4 matches that maximum. extFields is left out entirely when it is null.
            Map<String, Object> item = new LinkedHashMap<>(4);
            item.put("id", dto.getId());
            item.put("number", dto.getNumber());
            item.put("name", dto.getName());
            if (dto.getExtFields() != null) {
                item.put("extFields", dto.getExtFields());
            }
            result.add(item);
        }
        return result;
    }
    
    /**
     * 根据中文字段名解析fieldKey
     * 
     * <p>根据单据标识和中文字段名，解析出对应的fieldKey</p>
     * 
     * @param fieldName 中文字段名
     * @param entityType 单据实体标识
     * @return 解析结果，包含找到的fieldKey
     */
    @ApiGetMapping(value = "/resolveFieldKey", desc = "根据中文字段名解析fieldKey")
    public CustomApiResult<@ApiResponseBody("解析结果") List<Map<String, Object>>> resolveFieldKey(
            @ApiParam(value = "中文字段名", required = true) String fieldName,
            @ApiParam(value = "单据实体标识", required = true) String entityType) {
        
        // 参数校验
        if (fieldName == null || fieldName.trim().isEmpty()) {
            // Both parameters are required, and they are checked in order, fieldName first.
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), 
                "Parameter 'fieldName' cannot be empty");
        }
        if (entityType == null || entityType.trim().isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), 
                "Parameter 'entityType' cannot be empty");
        }
        
        try {
            // This call takes no userId and runs no permission check; both values are trimmed
            // before lookup.
            List<Map<String, Object>> results = service.resolveFieldKey(fieldName.trim(), entityType.trim());
            
            // A null or empty result becomes not-found, and the message quotes the untrimmed
            // fieldName.
            if (results == null || results.isEmpty()) {
                return CustomApiResult.fail(ApiErrorCode.HTTP_NOT_FOUND.getStatusCode(), 
                    "Field not found: " + fieldName);
            }
            
            return CustomApiResult.success(results);
            
        } catch (Exception e) {
            logger.error("解析字段名异常, fieldName={}, entityType={}", fieldName, entityType, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), 
                "Failed to resolve field key: " + e.getMessage());
        }
    }

    /**
     * 查询费用申请单配置
     *
     * @param userId 用户ID(可选,为空时使用当前用户)
     * @return 费用申请单配置
     */
    @ApiGetMapping(value = "/expenseApplyConfig", desc = "查询费用申请单配置")
    public CustomApiResult<@ApiResponseBody("配置信息") Map<String, Object>> queryExpenseApplyConfig(
            @ApiParam("用户ID") Long userId) {

        // userId 处理
        if (userId == null || userId == 0) {
            // Same null-or-0 fallback to the caller's ID as the other endpoints.
            userId = RequestContext.get().getCurrUserId();
        }

        // 权限验证
        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", userId)) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                "no permission to operate this user");
        }

        try {
            Map<String, Object> config = configService.queryExpenseApplyConfig(userId);

            // 检查是否成功
            Boolean success = (Boolean) config.get("success");
            // The service reports failure through the "success" key of the map rather than by
            // throwing, and a missing flag counts as failure. For example, {success=false,
            // message=x} gives an internal-error result with message x, and with no message key
            // the default text is used.
            if (success == null || !success) {
                return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
                    (String) config.getOrDefault("message", "Failed to query config"));
            }

            // On success the whole config map, including its "success" key, is returned as the
            // data.
            return CustomApiResult.success(config);

        } catch (Exception e) {
            // Exceptions, including one from the Boolean or String cast above, are logged with the
            // resolved userId.
            logger.error("查询费用申请配置异常, userId={}", userId, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
                "Failed to query expense apply config: " + e.getMessage());
        }
    }
}
