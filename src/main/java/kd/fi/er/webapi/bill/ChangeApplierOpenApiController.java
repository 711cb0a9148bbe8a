/*
 * Exposes two POST endpoints under /bill: one changes the applier on a bill and one lists the
 * appliers a caller may select. Both check the request, check permissions through
 * ErPermissionServiceHelper and pass the work to one ChangeApplierOpenApiService, created with the
 * controller and shared by both endpoints. Each builds a CustomApiResult with errorCode "0000" or
 * "9999", a status and a message. Neither lets an exception escape: a failure is logged and
 * returned as a "9999" result that carries the exception message.
 */
package kd.fi.er.webapi.bill;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.ChangeApplierOpenApiService;
import kd.fi.er.business.ai.service.dto.ChangeApplierReqModel;
import kd.fi.er.business.ai.service.dto.SelectableApplierReqModel;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 变更申请人 REST API
 *
 * <ul>
 *   <li>POST /bill/changeApplier       — 变更申请人</li>
 *   <li>POST /bill/selectableAppliers  — 查询可选申请人</li>
 * </ul>
 *
 * @see ChangeApplierOpenApiService
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/bill")
public class ChangeApplierOpenApiController {

    private static final Log logger = LogFactory.getLog(ChangeApplierOpenApiController.class);

    private final ChangeApplierOpenApiService service = new ChangeApplierOpenApiService();

    /**
     * 变更申请人
     *
     * @param reqModel 请求参数，包含 billId/pageId + newApplierId
     * @return 变更结果
     */
    @ApiPostMapping(value = "/changeApplier", desc = "变更申请人")
    public @ApiResponseBody("变更结果") CustomApiResult<Map<String, Object>> changeApplier(
            @ApiParam(value = "变更申请人请求参数", required = true) ChangeApplierReqModel reqModel) {

        CustomApiResult<Map<String, Object>> result = new CustomApiResult<>();
        try {
            // The calling user's operate right on "bos_user" is checked before the body is read. A
            // caller without that right gets the permission error even when the request is null.
            long currUserId = RequestContext.get().getCurrUserId();
            if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", currUserId)) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("no permission to operate this user");
                return result;
            }
            // 参数校验
            if (reqModel == null) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("request param is null");
                return result;
            }
            // newApplierId must be present on every path. Bill identification is checked
            // separately below.
            if (reqModel.getNewApplierId() == null) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("newApplierId is required");
                return result;
            }
            Long billId = reqModel.getBillId();
            // Either identifier is enough. billId counts as absent when it is null or 0, and
            // pageId when it is null or "". Example: billId=0 with pageId="" is rejected here,
            // while billId=0 with pageId="p1" passes.
            if ((billId == null || billId == 0) && StringUtils.isEmpty(reqModel.getPageId())) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("billId and pageId cannot both be empty");
                return result;
            }
            // billId 必须配合 formId 使用
            if (billId != null && billId != 0 && StringUtils.isEmpty(reqModel.getFormId())) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("formId is required when using billId");
                return result;
            }
            // Runs on every path that passed the checks above, with formId and billId exactly as
            // sent, including requests identified only by pageId.
            if (!ErPermissionServiceHelper.checkOperateAuth(reqModel.getFormId(), billId)) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("no permission to operate this bill");
                return result;
            }

            logger.info("变更申请人, billId={}, pageId={}, newApplierId={}",
                    reqModel.getBillId(), reqModel.getPageId(), reqModel.getNewApplierId());

            // The service's map decides the outcome through its "success" entry. Only Boolean.TRUE
            // counts, so a missing key or the string "true" is reported as failure. The whole map
            // is returned as data in either case.
            Map<String, Object> data = service.changeApplier(reqModel);
            result.setData(data);
            // 根据返回的 success 字段设置 status
            result.setErrorCode(Boolean.TRUE.equals(data.get("success"))
                    ? "0000"
                    : "9999");
            result.setStatus(Boolean.TRUE.equals(data.get("success")));
            // On failure the message is String.valueOf of the map's "message" entry, which gives
            // the text "null" when that entry is absent.
            result.setMessage(Boolean.TRUE.equals(data.get("success")) ? "success" : String.valueOf(data.get("message")));
        } catch (Exception e) {
            // Catches anything from the permission helper, the DTO getters or the service,
            // including a null map from the service. The reported message is e.getMessage(), which
            // may itself be null.
            logger.error("变更申请人失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 查询可选申请人
     *
     * @param reqModel 查询参数
     * @return 可选申请人列表
     */
    @ApiPostMapping(value = "/selectableAppliers", desc = "查询可选申请人")
    public @ApiResponseBody("查询结果") CustomApiResult<List<Map<String, Object>>> selectableAppliers(
            @ApiParam(value = "查询可选申请人参数", required = true) SelectableApplierReqModel reqModel) {

        CustomApiResult<List<Map<String, Object>>> result = new CustomApiResult<>();
        try {
            // Unlike changeApplier, this endpoint validates its parameters before checking the
            // user permission. A null body or a missing entityId is therefore reported even to
            // callers without the permission.
            if (reqModel == null) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("request param is null");
                return result;
            }
            if (StringUtils.isEmpty(reqModel.getEntityId())) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("entityId is required");
                return result;
            }
            long currUserId = RequestContext.get().getCurrUserId();
            if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", currUserId)) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("no permission to operate this user");
                return result;
            }

            // Logs every filter sent to the service, so a log entry shows why a query matched
            // nothing.
            logger.info("查询可选申请人, entityId={}, applierName={}, applierNumber={}, returnDept={}, returnPartJobDept={}",
                    reqModel.getEntityId(), reqModel.getApplierName(),
                    reqModel.getApplierNumber(), reqModel.isReturnDept(),
                    reqModel.isReturnPartJobDept());

            List<Map<String, Object>> data = service.querySelectableAppliers(reqModel);
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            // A null or empty list is still a success with code "0000". Only the message tells the
            // caller that nothing matched.
            result.setMessage(data != null && !data.isEmpty() ? "success" : "no selectable applier found for the given conditions");

        } catch (Exception e) {
            logger.error("查询可选申请人失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
