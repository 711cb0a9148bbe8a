/*
 * Exposes four POST endpoints under /attachmentocr, and each one forwards its request to the one
 * AttachmentOcrOpenApiService built in the constructor. A client first submits files to recognize
 * and gets back a task ID. It then reads results with queryClassifyResult and binds them to bills
 * by task IDs and links, or skips OCR and binds file URLs with directBindAttachments. Every
 * endpoint runs its validation and permission checks before it calls the service. Each failure,
 * whether from a check or a service exception, becomes a failed CustomApiResult under the same
 * "9999" code instead of a thrown error.
 */
package kd.fi.er.webapi.attachment;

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
import kd.fi.er.business.ai.service.AttachmentOcrOpenApiService;
import kd.fi.er.business.ai.service.dto.AttachmentBindingDTO;
import kd.fi.er.business.ai.service.dto.AttachmentBindingLinkDTO;
import kd.fi.er.business.ai.service.dto.AttachmentBindingResultDTO;
import kd.fi.er.business.ai.service.dto.AttachmentDirectBindingDTO;
import kd.fi.er.business.ai.service.dto.AttachmentDirectBindingLinkDTO;
import kd.fi.er.business.ai.service.dto.BaseAttachmentOcrDto;
import kd.fi.er.business.ai.service.dto.InvoiceFileModel;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

/**
 * OpenAPI 附件影像识别 Controller
 * <p>
 * 接口路径：
 * <ul>
 *   <li>POST /attachmentocr/recognize - 提交附件列表进行 OCR 识别</li>
 *   <li>POST /attachmentocr/queryClassifyResult - 根据任务 ID 查询识别结果</li>
 *   <li>POST /attachmentocr/bindAttachments - 识别票据绑定到费用单据</li>
 *   <li>POST /attachmentocr/directBindAttachments - 直接将文件附件绑定到单据</li>
 * </ul>
 */
@ApiController(value = "fi-er", desc = "Expense Reimbursement")
@ApiMapping("/attachmentocr")
public class AttachmentOcrOpenApiController implements Serializable {

    /**
     * Shared by all endpoints so that each caught exception is logged with its stack trace before
     * the failure result is built.
     */
    private static final Log logger = LogFactory.getLog(AttachmentOcrOpenApiController.class);

    /**
     * The only collaborator; the controller keeps no per-request state of its own, so all result
     * data comes from this service.
     */
    private final AttachmentOcrOpenApiService attachmentOcrOpenApiService;

    /**
     * Builds the service directly, so each controller instance owns its own service object.
     */
    public AttachmentOcrOpenApiController() {
        this.attachmentOcrOpenApiService = new AttachmentOcrOpenApiService();
    }

    /**
     * 提交附件列表进行 OCR 识别
     *
     * @param fileList 附件文件列表
     * @return 任务 ID
     */
    @ApiPostMapping(value = "/recognize", desc = "Submit attachments for OCR recognition")
    public CustomApiResult<@ApiResponseBody("OCR task ID") String> recognizeAttachments(
            @ApiParam(value = "Attachment file list", required = true) List<InvoiceFileModel> fileList) {

        // 权限验证
        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            // The check is made against the "bos_user" entity with the caller's own user ID from
            // RequestContext, so a caller without operate rights on their user record never
            // reaches the service.
            return CustomApiResult.fail("9999", "no permission to operate this user");
        }

        // Any exception, checked or runtime, is logged and turned into a failed result carrying
        // only the exception message.
        try {
            String taskId = attachmentOcrOpenApiService.recognizeAttachments(fileList);
            return CustomApiResult.success(taskId);
        } catch (Exception e) {
            logger.error("Attachment OCR recognition failed", e);
            return CustomApiResult.fail("9999", e.getMessage());
        }
    }

    /**
     * 根据任务 ID 查询 OCR 识别结果
     *
     * @param taskId OCR 任务 ID
     * @return 识别结果列表
     */
    @ApiPostMapping(value = "/queryClassifyResult", desc = "Query OCR classification result by task ID")
    public CustomApiResult<@ApiResponseBody("OCR classification result list") List<BaseAttachmentOcrDto>> queryClassifyResultApi(
            @ApiParam(value = "OCR task ID", required = true) String taskId) {

        // 权限验证
        if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("9999", "no permission to operate this user");
        }

        try {
            // The taskId is passed through unchanged; unlike bindAttachments, this method does no
            // null or blank check of its own.
            List<BaseAttachmentOcrDto> list = attachmentOcrOpenApiService.queryClassifyResult(taskId);
            return CustomApiResult.success(list);
        } catch (Exception e) {
            logger.error("Query OCR classification result failed, taskId: {}", taskId, e);
            return CustomApiResult.fail("9999", e.getMessage());
        }
    }

    /**
     * 识别票据绑定到费用单据
     *
     * @param request 绑定请求参数
     * @return 绑定结果列表
     */
    @ApiPostMapping(value = "/bindAttachments", desc = "Bind recognized attachments to bills")
    public CustomApiResult<@ApiResponseBody("Binding result") List<AttachmentBindingResultDTO>> bindAttachments(
            @ApiParam(value = "Attachment binding request", required = true) AttachmentBindingDTO request) {

        // The checks run in a fixed order (request, taskIds, links, then each link), and the first
        // check that fails sets the error message.
        if (request == null) {
            return CustomApiResult.fail("9999", "request cannot be empty");
        }
        if (request.getTaskIds() == null || request.getTaskIds().isEmpty()) {
            return CustomApiResult.fail("9999", "taskIds cannot be empty");
        }
        if (request.getLinks() == null || request.getLinks().isEmpty()) {
            return CustomApiResult.fail("9999", "links cannot be empty");
        }

        // Links are validated and permission-checked in list order, and the first bad link ends
        // the request before the service is called. For example, with three links where the second
        // has a null billId, the reply names billId and nothing is bound.
        for (AttachmentBindingLinkDTO link : request.getLinks()) {
            if (link.getAttachmentId() == null || link.getAttachmentId().isEmpty()) {
                return CustomApiResult.fail("9999", "attachmentId in links cannot be empty");
            }
            if (link.getEntityId() == null || link.getEntityId().isEmpty()) {
                return CustomApiResult.fail("9999", "entityId in links cannot be empty");
            }
            // billId is tested only for null, while the string fields also reject an empty value.
            if (link.getBillId() == null) {
                return CustomApiResult.fail("9999", "billId in links cannot be empty");
            }
            // 权限验证
            if (!ErPermissionServiceHelper.checkOperateAuth(link.getEntityId(), link.getBillId())) {
                // Permission is checked per bill, using that link's entityId as the entity and its
                // billId as the record.
                return CustomApiResult.fail("9999", "no permission to operate this bill");
            }
        }

        try {
            // Reached only when every link passed validation and permission, so the service
            // receives the whole request as given.
            List<AttachmentBindingResultDTO> result = attachmentOcrOpenApiService.bindAttachmentsToBills(request);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error("Bind attachments to bills failed", e);
            return CustomApiResult.fail("9999", e.getMessage());
        }
    }

    /**
     * 直接将文件附件绑定到单据（不经过 OCR 识别）
     *
     * @param request 绑定请求参数
     * @return 绑定结果列表
     */
    @ApiPostMapping(value = "/directBindAttachments", desc = "Directly bind attachment files to bills without OCR")
    public CustomApiResult<@ApiResponseBody("Binding result") List<AttachmentBindingResultDTO>> directBindAttachments(
            @ApiParam(value = "Direct attachment binding request", required = true) AttachmentDirectBindingDTO request) {

        // There is no taskIds check here, because direct binding carries file URLs instead of OCR
        // task results.
        if (request == null) {
            return CustomApiResult.fail("9999", "request cannot be empty");
        }
        if (request.getLinks() == null || request.getLinks().isEmpty()) {
            return CustomApiResult.fail("9999", "links cannot be empty");
        }

        for (AttachmentDirectBindingLinkDTO link : request.getLinks()) {
            // fileUrl takes the place of attachmentId as the required per-link key; the other
            // checks match bindAttachments.
            if (link.getFileUrl() == null || link.getFileUrl().isEmpty()) {
                return CustomApiResult.fail("9999", "fileUrl in links cannot be empty");
            }
            if (link.getEntityId() == null || link.getEntityId().isEmpty()) {
                return CustomApiResult.fail("9999", "entityId in links cannot be empty");
            }
            if (link.getBillId() == null) {
                return CustomApiResult.fail("9999", "billId in links cannot be empty");
            }
            // 权限验证
            if (!ErPermissionServiceHelper.checkOperateAuth(link.getEntityId(), link.getBillId())) {
                return CustomApiResult.fail("9999", "no permission to operate this bill");
            }
        }

        try {
            // As in bindAttachments, this runs only after every link has passed, so a single
            // denied bill blocks the whole batch.
            List<AttachmentBindingResultDTO> result = attachmentOcrOpenApiService.directBindAttachmentsToBills(request);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error("Direct bind attachments to bills failed", e);
            return CustomApiResult.fail("9999", e.getMessage());
        }
    }
}
