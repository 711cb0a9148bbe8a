/*
 * Offers five POST endpoints under /standard that read fee standards, trip standards, global trip
 * standards and personal or department amounts for the logged-in user, through
 * StandardOpenApiService and AmountQueryOpenApiService. Every method follows the same order: log
 * the input, check the current user's operate authority on bos_user, call one service method, and
 * fill a CustomApiResult. On success that result carries code 0000 and status true; on failure it
 * carries code 9999, status false and the exception message. The methods share only the two
 * service instances, so they can be called in any order.
 */
package kd.fi.er.webapi.standard;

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
import kd.fi.er.business.ai.service.AmountQueryOpenApiService;
import kd.fi.er.business.ai.service.StandardOpenApiService;
import kd.fi.er.business.ai.service.dto.AmountQueryResultDTO;
import kd.fi.er.business.ai.service.dto.FeeStandardResultDTO;
import kd.fi.er.business.ai.service.dto.TripStandardQueryModel;
import kd.fi.er.business.ai.service.dto.TripStandardResultDTO;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

/**
 * 标准及额度查询开放接口
 * 包含：我的费用标准、差旅标准、全球差旅标准、个人额度、部门额度
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/standard")
public class CosmicQueryStandardController implements Serializable {

    private static final Log logger = LogFactory.getLog(CosmicQueryStandardController.class);
    /**
     * Handles the three standard lookups; it is created once with the controller and shared by
     * them.
     */
    private final StandardOpenApiService standardOpenApiService = new StandardOpenApiService();
    /**
     * Handles the personal and department amount lookups.
     */
    private final AmountQueryOpenApiService amountQueryOpenApiService = new AmountQueryOpenApiService();

    /**
     * 查询我的费用标准
     */
    @ApiPostMapping(value = "/feeStandard/query", desc = "查询我的费用标准")
    public @ApiResponseBody("费用标准")
    CustomApiResult<List<FeeStandardResultDTO>> queryMyFeeStandard() {
        logger.info("queryMyFeeStandard request received");
        CustomApiResult<List<FeeStandardResultDTO>> result = new CustomApiResult<>();

        // A denial returns a new failure result with code 9999 before the service runs, and the
        // result object created above is left unused.
        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("9999", "no permission to operate this user");
        }

        try {
            List<FeeStandardResultDTO> data = standardOpenApiService.queryMyFeeStandard();
            // Logged only on the success path, after the service returns and before the list is
            // stored.
            logger.info("queryMyFeeStandard success, result count:{}", data.size());
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("查询费用标准失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }

        return result;
    }

    /**
     * 查询差旅标准
     */
    @ApiPostMapping(value = "/tripStandard/query", desc = "查询差旅标准")
    public @ApiResponseBody("差旅标准")
    CustomApiResult<TripStandardResultDTO> queryTripStandard(@ApiParam("查询参数") TripStandardQueryModel query) {
        // The city is read twice, once for this log line and again inside the try, and both reads
        // guard against a null query.
        logger.info("queryTripStandard request received, city:{}", query != null ? query.getCity() : null);
        CustomApiResult<TripStandardResultDTO> result = new CustomApiResult<>();

        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("9999", "no permission to operate this user");
        }

        try {
            // A missing body becomes a null city, which is still sent to the service rather than
            // rejected here. For example, a request with no body calls queryTripStandard(null).
            String city = query != null ? query.getCity() : null;
            TripStandardResultDTO data = standardOpenApiService.queryTripStandard(city);
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("查询差旅标准失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }

        return result;
    }

    /**
     * 查询全球差旅标准
     */
    @ApiPostMapping(value = "/tripStandardGlobal/query", desc = "查询全球差旅标准")
    public @ApiResponseBody("全球差旅标准")
    CustomApiResult<TripStandardResultDTO> queryTripStandardGlobal(@ApiParam("查询参数") TripStandardQueryModel query) {
        logger.info("queryTripStandardGlobal request received, city:{}", query != null ? query.getCity() : null);
        CustomApiResult<TripStandardResultDTO> result = new CustomApiResult<>();

        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("9999", "no permission to operate this user");
        }

        try {
            String city = query != null ? query.getCity() : null;
            // Same flow as queryTripStandard with only the service method changed, so both
            // endpoints accept the same TripStandardQueryModel and read only its city.
            TripStandardResultDTO data = standardOpenApiService.queryTripStandardGlobal(city);
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("查询全球差旅标准失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }

        return result;
    }

    /**
     * 查询我的个人额度
     */
    @ApiPostMapping(value = "/employeeAmount/query", desc = "查询我的个人额度")
    public @ApiResponseBody("个人额度")
    CustomApiResult<AmountQueryResultDTO> queryEmployeeAmount(@ApiParam("费用项目名称") String expenseItemName) {
        logger.info("queryEmployeeAmount request received, expenseItemName:{}", expenseItemName);
        CustomApiResult<AmountQueryResultDTO> result = new CustomApiResult<>();

        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("9999", "no permission to operate this user");
        }

        try {
            // The returned DTO is set as data with status true even if it is null; only a thrown
            // exception produces the failure fields.
            AmountQueryResultDTO data = amountQueryOpenApiService.queryEmployeeAmount(expenseItemName);
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("查询个人额度失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }

        return result;
    }

    /**
     * 查询部门额度
     */
    @ApiPostMapping(value = "/deptAmount/query", desc = "查询部门额度")
    public @ApiResponseBody("部门额度")
    CustomApiResult<AmountQueryResultDTO> queryDeptAmount(@ApiParam("费用项目名称") String expenseItemName) {
        logger.info("queryDeptAmount request received, expenseItemName:{}", expenseItemName);
        CustomApiResult<AmountQueryResultDTO> result = new CustomApiResult<>();

        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("9999", "no permission to operate this user");
        }

        try {
            // Mirrors queryEmployeeAmount, differing only in calling queryDeptAmount on the same
            // amount service.
            AmountQueryResultDTO data = amountQueryOpenApiService.queryDeptAmount(expenseItemName);
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("查询部门额度失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }

        return result;
    }
}
