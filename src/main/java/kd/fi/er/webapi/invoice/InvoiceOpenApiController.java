/*
 * Exposes invoice and billing-pool operations as POST endpoints under /invoice and wraps every
 * outcome in a CustomApiResult envelope: errorCode "0000", status true and "success" on success,
 * or "9999", status false and a message on failure. Each endpoint hands its request to
 * InvoiceOpenApiService, a ClassifyPrepareService or one of three orchestrators, and most catch
 * any exception and turn it into the failure envelope. Many endpoints first check operate
 * permission for the current user against "bos_user"; the billing-pool reimbursement endpoint
 * checks each pool id against "er_billingpool" instead. All orchestrators share the controller's
 * single service instance, and the upload-and-reimburse orchestrator also takes the dedup helper
 * of the billing-pool orchestrator. One endpoint chains upload recognition into classification by
 * passing on the serial numbers found in the recognition results.
 */
package kd.fi.er.webapi.invoice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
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
import kd.fi.er.business.ai.service.InvoiceOpenApiService;
import kd.fi.er.business.ai.service.classify.ClassifyPrepareRequest;
import kd.fi.er.business.ai.service.classify.ClassifyPrepareService;
import kd.fi.er.business.ai.service.dto.BillInvoiceModel;
import kd.fi.er.business.ai.service.dto.BillInvoiceQueryModel;
import kd.fi.er.business.ai.service.dto.BillingPoolAuditReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolAuditResultDTO;
import kd.fi.er.business.ai.service.dto.BillingPoolClarifyQueryReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolClarifyResultDTO;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;
import kd.fi.er.business.ai.service.dto.BillingPoolUpdateBizItemReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolUpdateBizItemResultDTO;
import kd.fi.er.business.ai.service.dto.BizItemDTO;
import kd.fi.er.business.ai.service.dto.BizItemSpecialTypeResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceCheckResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemQueryModel;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResponse;
import kd.fi.er.business.ai.service.dto.InvoiceResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolAndReimburseReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolAndReimburseResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.business.ai.service.dto.MappingItemResult;
import kd.fi.er.business.ai.service.dto.PoolQueryReqModel;
import kd.fi.er.business.ai.service.dto.TripBizItemQueryModel;
import kd.fi.er.business.ai.service.dto.UploadAndReimburseRequest;
import kd.fi.er.business.ai.service.dto.UploadAndReimburseResponse;
import kd.fi.er.business.ai.service.dto.UploadRecognizeAndClassifyRequest;
import kd.fi.er.business.ai.service.dto.UploadRecognizeAndClassifyResponse;
import kd.fi.er.business.ai.service.dto.UploadRecognizeResponse;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.webapi.invoice.orchestration.BillingPoolReimburseOrchestrator;
import kd.fi.er.webapi.invoice.orchestration.CreatePoolAndReimburseOrchestrator;
import kd.fi.er.webapi.invoice.orchestration.UploadAndReimburseOrchestrator;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用核算
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/invoice")
public class InvoiceOpenApiController implements Serializable {

    /**
     * Static, so one logger is shared by every controller instance; each catch block logs the full
     * exception here before only its message goes to the caller.
     */
    private static final Log logger = LogFactory.getLog(InvoiceOpenApiController.class);

    /**
     * Created once per controller and handed to two of the orchestrators below, so direct endpoint
     * calls and orchestrated flows all go through the same service object.
     */
    private final InvoiceOpenApiService invoiceOpenApiService = new InvoiceOpenApiService();

    /**
     * Must stay declared before the upload-and-reimburse orchestrator field, because that
     * initializer reads this field, and Java runs field initializers in textual order.
     */
    private final BillingPoolReimburseOrchestrator billingPoolReimburseOrchestrator = new BillingPoolReimburseOrchestrator();
    /**
     * Receives the shared service instance rather than building its own.
     */
    private final CreatePoolAndReimburseOrchestrator createPoolAndReimburseOrchestrator = new CreatePoolAndReimburseOrchestrator(invoiceOpenApiService);
    /**
     * Takes the shared service plus whatever dedup helper the billing-pool orchestrator returns,
     * so both reimbursement flows work with that same helper object.
     */
    private final UploadAndReimburseOrchestrator uploadAndReimburseOrchestrator =
            new UploadAndReimburseOrchestrator(invoiceOpenApiService, billingPoolReimburseOrchestrator.getDedupHelper());

    /**
     * 发票查验
     *
     * @param billInvoiceQueryList 单据发票查询列表
     * @return 查验结果列表
     */
    @ApiPostMapping(value = "/check", desc = "发票查验")
    public @ApiResponseBody("查验结果") CustomApiResult<List<InvoiceCheckResultDTO>> invoiceCheck(
            @ApiParam(value = "单据发票查询列表", required = true) List<BillInvoiceQueryModel> billInvoiceQueryList) {

        // Built before the try block so the catch branch can fill in the same envelope.
        CustomApiResult<List<InvoiceCheckResultDTO>> result = new CustomApiResult<>();
        try {
            // The list goes to the service as received; whatever the service does with null or
            // empty input, any exception it throws becomes a "9999" envelope below.
            List<InvoiceCheckResultDTO> checkResults = invoiceOpenApiService.checkInvoices(billInvoiceQueryList);
            result.setData(checkResults);
            // "0000" and "9999" are the only error codes this controller sets, marking success and
            // failure respectively.
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("发票查验失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            // The caller sees only getMessage(), which can be null for some exception types, so a
            // failed response may carry no message text.
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 发票采集识别（上传识别）
     *
     * @param billInvoice 单据发票关联信息
     * @return 上传识别结果
     */
    @ApiPostMapping(value = "/uploadAndRecognize", desc = "发票采集识别")
    public CustomApiResult<@ApiResponseBody("识别结果") UploadRecognizeResponse> uploadRecognize(
            @ApiParam(value = "单据发票关联信息", required = true) BillInvoiceModel billInvoice) {

        // This envelope is dropped if the permission check fails, since that branch returns a
        // fresh envelope from CustomApiResult.fail instead.
        CustomApiResult<UploadRecognizeResponse> result = new CustomApiResult<>();
        // The permission check sits outside the try, so an exception from it or from
        // RequestContext leaves this method rather than becoming a "9999" envelope.
        if(!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("9999","no permission to operate this user");
        }
        try {
            // Goes through uploadAndRecognizeInvoices, a different service method from the one the
            // /recognize endpoint below uses.
            UploadRecognizeResponse response = invoiceOpenApiService.uploadAndRecognizeInvoices(billInvoice);
            result.setData(response);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("发票采集识别失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 发票采集识别
     *
     * @param billInvoice 单据发票关联信息
     * @return 识别结果
     */
    @ApiPostMapping(value = "/recognize", desc = "发票采集识别")
    public CustomApiResult<@ApiResponseBody("识别结果") InvoiceRecognizeResponse> invoiceRecognize(
            @ApiParam(value = "单据发票关联信息", required = true) BillInvoiceModel billInvoice) {

        CustomApiResult<InvoiceRecognizeResponse> result = new CustomApiResult<>();
        // Same "bos_user" gate and early return as the upload endpoint, with the same failure code
        // and message.
        if(!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("9999","no permission to operate this user");
        }
        try {
            // Calls recognizeInvoices and returns its InvoiceRecognizeResponse, not the upload
            // response type.
            InvoiceRecognizeResponse response = invoiceOpenApiService.recognizeInvoices(billInvoice);
            result.setData(response);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("发票采集识别失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 发票查询
     *
     * @param billInvoiceQuery 单据发票查询信息
     * @return 查询结果
     */
    @ApiPostMapping(value = "/query", desc = "发票查询")
    public @ApiResponseBody("查询结果") CustomApiResult<Object> invoiceQuery(
            @ApiParam(value = "单据发票查询信息", required = true) BillInvoiceQueryModel billInvoiceQuery) {

        // This endpoint has no permission check and no try/catch, so any exception from
        // queryInvoices leaves the method instead of producing a "9999" envelope.
        CustomApiResult<Object> result = new CustomApiResult<>();
        // The data type is Object, so the envelope carries whatever queryInvoices returns.
        result.setData(invoiceOpenApiService.queryInvoices(billInvoiceQuery));
        result.setErrorCode("0000");
        result.setStatus(true);
        result.setMessage("success");
        return result;
    }

    /**
     * 获取发票映射业务事项
     *
     * @param query 业务事项映射查询参数
     * @return 映射结果
     */
    @ApiPostMapping(value = "/mappingItems", desc = "获取发票映射业务事项")
    public @ApiResponseBody("映射结果") CustomApiResult<List<InvoiceMappingItemResultDTO>> queryMappingItems(
            @ApiParam(value = "映射查询参数", required = true) InvoiceMappingItemQueryModel query) {

        CustomApiResult<List<InvoiceMappingItemResultDTO>> result = new CustomApiResult<>();
        // Permission must pass before any mapping lookup runs.
        if(!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("9999","no permission to operate this user");
        }
        try {
            MappingItemResult mappingResult = invoiceOpenApiService.queryMappingItems(query);
            result.setData(mappingResult.getResultList());
            result.setErrorCode("0000");
            result.setStatus(true);
            // A non-null external-service error is reported as the message while the status stays
            // true; for example an extServiceErrorMsg of "timeout" yields code "0000", status
            // true, message "timeout", with the result list still set as data.
            result.setMessage(mappingResult.getExtServiceErrorMsg() != null ? mappingResult.getExtServiceErrorMsg() : "success");
        } catch (Exception e) {
            logger.error("获取发票映射业务事项失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 发票转账单池
     *
     * @param reqModel 发票转账单池请求参数
     * @return 发票转账单池结果
     */
    @ApiPostMapping(value = "/createPool", desc = "发票转账单池")
    public @ApiResponseBody("转换结果") CustomApiResult<InvoiceToPoolResultDTO> transformToPool(
            @ApiParam(value = "转换请求参数", required = true) InvoiceToPoolReqModel reqModel) {

        CustomApiResult<InvoiceToPoolResultDTO> result = new CustomApiResult<>();

        // Runs before the request object is touched, so a denied caller's request is left
        // unchanged.
        if(!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("9999","no permission to operate this user");
        }

        try {
            // Forces complianceChecked to false on the caller's request object before the service
            // sees it, whatever value the client sent.
            reqModel.setComplianceChecked(false);
            InvoiceToPoolResultDTO poolResult = invoiceOpenApiService.transformInvoiceToPool(reqModel);
            // 设置标识，是否开启CVP OCR，默认false
            String value = ErStdConfig.get("EnableCvpOcr");
            // An empty or missing "EnableCvpOcr" config gives "false"; any other value is passed
            // through as the raw string, for example "true".
            poolResult.setRecognizeAttachmentsVisually(StringUtils.isEmpty(value) ? "false" : value);
            result.setData(poolResult);
            // The three success tests use Boolean.TRUE.equals, so a null success flag counts as
            // failure; success null gives code "9999", status false and the DTO's errorMsg as
            // message.
            result.setErrorCode(Boolean.TRUE.equals(poolResult.getSuccess()) ? "0000" : "9999");
            result.setStatus(Boolean.TRUE.equals(poolResult.getSuccess()));
            // On failure the DTO is still returned as data, so callers get both the error message
            // and the partial result.
            result.setMessage(Boolean.TRUE.equals(poolResult.getSuccess()) ? "success" : poolResult.getErrorMsg());
        } catch (Exception e) {
            logger.error("发票转账单池失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 查询账单池
     *
     * @param reqModel 查询请求参数
     * @return 账单池信息列表
     */
    @ApiPostMapping(value = "/queryPool", desc = "查询账单池")
    public @ApiResponseBody("查询结果") CustomApiResult<List<InvoiceToPoolResultDTO.PoolInfoDTO>> queryPool(
            @ApiParam(value = "查询条件", required = true) PoolQueryReqModel reqModel) {

        CustomApiResult<List<InvoiceToPoolResultDTO.PoolInfoDTO>> result = new CustomApiResult<>();

        // Same current-user gate as the other pool endpoints; a denial skips the pool query
        // entirely.
        if(!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("9999","no permission to operate this user");
        }

        try {
            List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList = invoiceOpenApiService.queryBillingPools(reqModel);
            result.setData(poolList);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("查询账单池失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 账单池生成报销单
     *
     * @param reqModel 账单池报销请求参数
     * @return 生成结果
     */
    @ApiPostMapping(value = "/billingPoolToReimburse", desc = "账单池生成报销单")
    public @ApiResponseBody("生成结果") CustomApiResult<BillingPoolReimburseResultDTO> billingPoolToReimburse(
            @ApiParam(value = "账单池报销请求", required = true) BillingPoolReimburseReqModel reqModel) {
        CustomApiResult<BillingPoolReimburseResultDTO> result = new CustomApiResult<>();
        // 校验每个账单池的操作权限
        if (reqModel != null && reqModel.getBillingPoolIds() != null) {
            // Checks every requested pool id against "er_billingpool" and stops at the first
            // denial; for ids [a, b, c] with b denied, c is never checked and the whole request
            // fails.
            if (reqModel.getBillingPoolIds().stream().anyMatch(poolId -> !ErPermissionServiceHelper.checkOperateAuth("er_billingpool", poolId))) {
                return CustomApiResult.fail("9999", "no permission to operate this billing pool");
            }
        }
        try {
            // The orchestrator fills in code, status, message and data on the passed envelope
            // itself; this method only fills it when the orchestrator throws.
            billingPoolReimburseOrchestrator.execute(reqModel, result);
        } catch (Exception e) {
            logger.error("账单池生成报销单失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 查询账单池待澄清数据
     *
     * @param reqModel 查询请求参数
     * @return 账单池澄清数据列表
     */
    @ApiPostMapping(value = "/queryPoolForClarify", desc = "查询账单池待澄清数据")
    public @ApiResponseBody("查询结果") CustomApiResult<List<BillingPoolClarifyResultDTO>> queryPoolForClarify(
            @ApiParam(value = "查询条件", required = true) BillingPoolClarifyQueryReqModel reqModel) {

        CustomApiResult<List<BillingPoolClarifyResultDTO>> result = new CustomApiResult<>();

        // Permission is checked before the clarify query, with the same early-return envelope.
        if(!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("9999","no permission to operate this user");
        }

        try {
            List<BillingPoolClarifyResultDTO> poolList = invoiceOpenApiService.queryBillingPoolsForClarify(reqModel);
            result.setData(poolList);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("查询账单池待澄清数据失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 更新账单池业务事项
     *
     * @param reqModel 更新请求参数
     * @return 更新结果
     */
    @ApiPostMapping(value = "/updatePoolBizItem", desc = "更新账单池业务事项")
    public @ApiResponseBody("更新结果") CustomApiResult<BillingPoolUpdateBizItemResultDTO> updatePoolBizItem(
            @ApiParam(value = "更新请求", required = true) BillingPoolUpdateBizItemReqModel reqModel) {
        // This endpoint runs no permission check before calling the service.
        CustomApiResult<BillingPoolUpdateBizItemResultDTO> result = new CustomApiResult<>();
        try {
            BillingPoolUpdateBizItemResultDTO dto = invoiceOpenApiService.updateBillingPoolBizItem(reqModel);
            result.setData(dto);
            // As with pool creation, a null success flag is treated as failure, and the failure
            // message comes from the DTO's getMessage rather than an exception.
            result.setErrorCode(Boolean.TRUE.equals(dto.getSuccess()) ? "0000" : "9999");
            result.setStatus(Boolean.TRUE.equals(dto.getSuccess()));
            result.setMessage(Boolean.TRUE.equals(dto.getSuccess()) ? "success" : dto.getMessage());
        } catch (Exception e) {
            logger.error("更新账单池业务事项失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 获取发票映射差旅业务事项
     *
     * @param query 差旅业务事项查询参数
     * @return 映射到的业务事项列表
     */
    @ApiPostMapping(value = "/mappingTripItems", desc = "获取发票映射差旅业务事项")
    public @ApiResponseBody("查询结果") CustomApiResult<List<BizItemDTO>> mappingTripItems(
            @ApiParam(value = "差旅业务事项查询参数", required = true) TripBizItemQueryModel query) {

        CustomApiResult<List<BizItemDTO>> result = new CustomApiResult<>();
        try {
            // No permission check here; the service's list goes straight into the envelope.
            List<BizItemDTO> bizItems = invoiceOpenApiService.mappingTripItems(query);
            result.setData(bizItems);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("获取发票映射差旅业务事项失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 发票分类聚合准备
     *
     * @param request 分类请求参数
     * @return 分类结果
     */
    @ApiPostMapping(value = "/classifyPrepare", desc = "发票分类聚合准备")
    public @ApiResponseBody("分类结果") CustomApiResult<Map<String, Object>> classifyPrepare(
            @ApiParam(value = "分类请求参数", required = true) ClassifyPrepareRequest request) {
        CustomApiResult<Map<String, Object>> result = new CustomApiResult<>();

        // Classification runs only after the current user passes the "bos_user" check.
        if(!ErPermissionServiceHelper.checkOperateAuth("bos_user", RequestContext.get().getCurrUserId())) {
            return CustomApiResult.fail("9999","no permission to operate this user");
        }

        try {
            // A new ClassifyPrepareService is created on each call rather than kept as a field
            // like the invoice service.
            ClassifyPrepareService service = new ClassifyPrepareService();
            Map<String, Object> data = service.prepare(request);
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("分类聚合接口异常", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 一站式：上传识别 + 分类聚合准备。
     * <p>
     * 先调用 uploadAndRecognizeInvoices 上传发票并从返回 JSON 中提取 serialNo，
     * 再以提取到的 serialNos 调用 ClassifyPrepareService.prepare 做分类聚合，
     * 客户只需提供 BillInvoiceModel + 分类提示信息。
     *
     * @param request 一站式上传识别分类请求
     * @return 包含 uploadResult 与 classifyResult 的聚合结果
     */
    @ApiPostMapping(value = "/uploadRecognizeAndClassify", desc = "上传识别并分类")
    public @ApiResponseBody("执行结果") CustomApiResult<UploadRecognizeAndClassifyResponse> uploadRecognizeAndClassify(
            @ApiParam(value = "上传识别并分类请求", required = true) UploadRecognizeAndClassifyRequest request) {

        CustomApiResult<UploadRecognizeAndClassifyResponse> result = new CustomApiResult<>();
        try {
            // The whole body, including this read, sits inside the try, so a null request causes a
            // NullPointerException that is returned as a "9999" envelope.
            BillInvoiceModel billInvoice = request.getBillInvoice();
            // Read once and used both for the permission check and as the userId of the classify
            // request.
            long currUserId = RequestContext.get().getCurrUserId();
            // 权限校验
            if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", currUserId)) {
                // The denial envelope is filled by hand inside the try, with the same code and
                // message that the other endpoints get from CustomApiResult.fail.
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("no permission to operate this user");
                return result;
            }
            // 第1步：上传识别
            UploadRecognizeResponse uploadResult = invoiceOpenApiService.uploadAndRecognizeInvoices(billInvoice);
            // 第2步：提取流水号并分类
            List<String> serialNos = extractSerialNosFromRecognizeResult(uploadResult.getInvoiceList());
            // Stays null when no serial numbers were found; for example, two recognized invoices
            // that both lack invoiceJson skip classification, yet the response still reports
            // success with a null classifyResult.
            Map<String, Object> classifyResult = null;
            if (!serialNos.isEmpty()) {
                // The classify request takes its organization fields from the uploaded
                // BillInvoiceModel, so classification uses the same applier, department and
                // company as the upload.
                ClassifyPrepareRequest classifyReq = new ClassifyPrepareRequest();
                classifyReq.setSerialNos(serialNos);
                classifyReq.setExpenseHint(request.getExpenseHint());
                // The current user id is sent as its decimal string.
                classifyReq.setUserId(String.valueOf(currUserId));
                // Each Long id goes through toStringOrNull, so an id missing on the bill stays
                // null instead of becoming the text "null".
                classifyReq.setApplierId(toStringOrNull(billInvoice.getApplierId()));
                classifyReq.setDeptId(toStringOrNull(billInvoice.getDeptId()));
                classifyReq.setCompanyId(toStringOrNull(billInvoice.getCompanyId()));
                classifyReq.setCostCompanyId(toStringOrNull(billInvoice.getCostCompanyId()));
                classifyReq.setCostDeptId(toStringOrNull(billInvoice.getCostDeptId()));
                classifyResult = new ClassifyPrepareService().prepare(classifyReq);
            }

            // The upload result is always included when this point is reached, whether or not
            // classification ran.
            UploadRecognizeAndClassifyResponse response = new UploadRecognizeAndClassifyResponse();
            response.setUploadResult(uploadResult);
            response.setClassifyResult(classifyResult);
            result.setData(response);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("上传识别并分类失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 一站式：发票入池并生成报销单。
     *
     * @param reqModel 一站式入池并报销请求
     * @return 执行结果
     */
    @ApiPostMapping(value = "/createPoolAndReimburse", desc = "发票入池并生成报销单")
    public @ApiResponseBody("执行结果") CustomApiResult<InvoiceToPoolAndReimburseResultDTO> createPoolAndReimburse(
            @ApiParam(value = "入池并报销请求", required = true) InvoiceToPoolAndReimburseReqModel reqModel) {

        CustomApiResult<InvoiceToPoolAndReimburseResultDTO> result = new CustomApiResult<>();
        try {
            // The orchestrator writes the outcome into the passed envelope; only an exception it
            // throws is handled here.
            createPoolAndReimburseOrchestrator.execute(reqModel, result);
        } catch (Exception e) {
            logger.error("发票入池并生成报销单失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 一站式：上传识别并生成报销单。
     *
     * @param request 一站式上传识别并报销请求
     * @return 执行结果
     */
    @ApiPostMapping(value = "/uploadAndReimburse", desc = "上传识别并生成报销单")
    public @ApiResponseBody("执行结果") CustomApiResult<UploadAndReimburseResponse> uploadAndReimburse(
            @ApiParam(value = "上传识别并报销请求", required = true) UploadAndReimburseRequest request) {

        CustomApiResult<UploadAndReimburseResponse> result = new CustomApiResult<>();
        try {
            // Like the other orchestrated endpoints, success and business failures are set inside
            // the orchestrator, and this catch covers only thrown exceptions.
            uploadAndReimburseOrchestrator.execute(request, result);
        } catch (Exception e) {
            logger.error("上传识别并生成报销单失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 批量查询业务事项specialBill类型
     *
     * @param bizItemNumbers 业务事项编码列表
     * @return specialBill 查询结果列表
     */
    @ApiPostMapping(value = "/queryBizItemSpecialTypes", desc = "批量查询业务事项specialBill类型")
    public @ApiResponseBody("查询结果") CustomApiResult<List<BizItemSpecialTypeResultDTO>> queryBizItemSpecialTypes(
            @ApiParam(value = "业务事项编码列表", required = true) List<String> bizItemNumbers) {
        CustomApiResult<List<BizItemSpecialTypeResultDTO>> result = new CustomApiResult<>();
        try {
            // No permission check before querying the special types of the given item numbers.
            List<BizItemSpecialTypeResultDTO> data = invoiceOpenApiService.queryBizItemSpecialTypes(bizItemNumbers);
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("批量查询业务事项specialBill类型失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 账单池审核
     *
     * @param reqModel 审核请求参数
     * @return 审核结果
     */
    @ApiPostMapping(value = "/auditPool", desc = "账单池审核")
    public @ApiResponseBody("审核结果") CustomApiResult<List<BillingPoolAuditResultDTO>> auditPool(
            @ApiParam(value = "审核请求", required = true) BillingPoolAuditReqModel reqModel) {
        CustomApiResult<List<BillingPoolAuditResultDTO>> result = new CustomApiResult<>();
        try {
            List<BillingPoolAuditResultDTO> auditResults = invoiceOpenApiService.auditBillingPoolsWithResult(reqModel);
            // 判断是否全部成功，用于设置整体状态码
            boolean allSuccess = auditResults.stream()
                    .allMatch(r -> Boolean.TRUE.equals(r.getSuccess()));
            // allMatch over an empty list is true, so an audit that returns no results is reported
            // as full success with code "0000"; one false or null success among the results gives
            // "9999".
            result.setData(auditResults);
            result.setErrorCode(allSuccess ? "0000" : "9999");
            result.setStatus(allSuccess);
            // On partial failure the per-pool results are still set as data, so callers can see
            // which pools failed.
            result.setMessage(allSuccess ? "success" : "Some pools failed to audit, check details");
        } catch (Exception e) {
            logger.error("账单池审核失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 从发票识别结果中提取 invoiceJson.serialNo 字段，忽略空值。
     *
     * @param invoiceList 发票识别结果列表
     * @return 流水号列表，不为 null
     */
    private List<String> extractSerialNosFromRecognizeResult(List<InvoiceResultDTO> invoiceList) {
        // Returns an immutable empty list for null or empty input, so callers must not add to the
        // result; the classify caller only tests isEmpty.
        if (invoiceList == null || invoiceList.isEmpty()) {
            return Collections.emptyList();
        }
        // Sized to the input because at most one serial number is taken from each invoice.
        List<String> serialNos = new ArrayList<>(invoiceList.size());
        for (InvoiceResultDTO dto : invoiceList) {
            // Invoices without an invoiceJson are skipped rather than failing the extraction.
            if (dto.getInvoiceJson() != null) {
                // Reads the "serialNo" key of the recognition JSON as a string.
                String serialNo = dto.getInvoiceJson().getString("serialNo");
                // isNotBlank drops null, empty and whitespace-only values, while order and
                // duplicates are kept; for example "A1", " ", null and "A1" yield "A1", "A1".
                if (StringUtils.isNotBlank(serialNo)) {
                    serialNos.add(serialNo);
                }
            }
        }
        return serialNos;
    }

    /** 将 Long 转为字符串，null 安全 */
    private String toStringOrNull(Long value) {
        // Converting null through String.valueOf would give the text "null", so null is returned
        // as is.
        return value == null ? null : String.valueOf(value);
    }


}
