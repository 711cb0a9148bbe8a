/*
 * Exposes two POST endpoints under /quota that pass quota queries and department quota batch
 * updates to their business services and wrap the outcome in a CustomApiResult. Both methods
 * follow the same order: log the request, check the current user's operate authority on bos_user,
 * call the service, then set data, error code, status and message. The two service instances are
 * created once per controller and are the only state the methods share.
 */
package kd.fi.er.webapi.quota;

import java.io.Serializable;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.QuotaOpenApiService;
import kd.fi.er.business.ai.service.dto.QuotaQueryReqModel;
import kd.fi.er.business.ai.service.dto.QuotaResultDTO;
import kd.fi.er.business.quota.dto.DeptQuotaBatchUpdateReq;
import kd.fi.er.business.quota.dto.DeptQuotaBatchUpdateResult;
import kd.fi.er.business.quota.service.DeptQuotaBatchUpdateService;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/quota")
public class CosmicQuotaController implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(CosmicQuotaController.class);

    /**
     * Created with the controller and reused by every call to queryQuota; the request model is
     * passed through unchanged, including when it is null.
     */
    private final QuotaOpenApiService quotaOpenApiService = new QuotaOpenApiService();
    private final DeptQuotaBatchUpdateService deptQuotaBatchUpdateService = new DeptQuotaBatchUpdateService();

    /**
     * 额度查询
     *
     * @param query 查询请求参数
     * @return 额度信息列表
     */
    @ApiPostMapping(value = "/query", desc = "查询额度")
    public @ApiResponseBody("额度信息列表")
    CustomApiResult<List<QuotaResultDTO>> queryQuota(
            @ApiParam("查询参数") QuotaQueryReqModel query) {
        // The null checks only protect this log line, so a null query still reaches the service
        // below.
        logger.info("queryQuota request received, expenseItemIds:{}, expenseItemNumbers:{}",
                query != null ? query.getExpenseItemIds() : null, query != null ? query.getExpenseItemNumbers() : null);

        CustomApiResult<List<QuotaResultDTO>> result = new CustomApiResult<>();
        // The check uses the logged-in user from RequestContext, not anything in the request. A
        // denial returns a new failure result with code 9999 before the service runs, and the
        // result built above is never used.
        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("9999", "no permission to operate this user");
        }
        try {
            List<QuotaResultDTO> data = quotaOpenApiService.queryQuota(query);
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("queryQuota failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }

        return result;
    }

    /**
     * 批量更新部门额度
     *
     * @param requests 部门额度更新请求列表
     * @return 批量更新结果列表 DeptQuotaBatchUpdateResult
     */
    @ApiPostMapping(value = "/dept/batchUpdate", desc = "批量更新部门额度")
    public @ApiResponseBody("批量更新结果")
    CustomApiResult<List<DeptQuotaBatchUpdateResult>> batchUpdateDeptQuota(
            @ApiParam("更新参数列表") List<DeptQuotaBatchUpdateReq> requests) {
        logger.info("batchUpdateDeptQuota request received, size:{}", requests != null ? requests.size() : 0);

        CustomApiResult<List<DeptQuotaBatchUpdateResult>> result = new CustomApiResult<>();
        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("9999", "no permission to operate this user");
        }
        try {
            // The whole list, which may be null or empty, goes to the service in one call. The
            // returned list is passed back as data without inspection, and the failure path below
            // applies only when this call throws.
            List<DeptQuotaBatchUpdateResult> data = deptQuotaBatchUpdateService.batchUpdate(requests);
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("batchUpdateDeptQuota failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }

        return result;
    }
}
