/*
 * Runs one request from invoice files or serial numbers through to billing-pool entries and,
 * optionally, an expense bill. execute checks bill permission and wraps the outcome in a
 * CustomApiResult. doExecute runs the phases in a fixed order: fill in organization data, reject
 * repeat submissions, recognize or query invoices, apply strict verify rules, pick a business
 * item, push invoices into the pool, bind attachments, then reimburse. Each failing phase sets a
 * status, a failed phase and an error message on the shared response and returns at once, so later
 * phase results stay unset. The private helpers feed that pipeline with serial numbers, pool
 * balances, attachment URLs and the mapping decision.
 */
package kd.fi.er.webapi.invoice.orchestration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.BillSnapshotHelper;
import kd.fi.er.business.ai.service.InvoiceOpenApiService;
import kd.fi.er.business.ai.service.dto.AttachmentResultDTO;
import kd.fi.er.business.ai.service.dto.BillInvoiceModel;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;
import kd.fi.er.business.ai.service.dto.BizItemDTO;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemQueryModel;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.business.ai.service.dto.MappingItemResult;
import kd.fi.er.business.ai.service.dto.PoolQueryReqModel;
import kd.fi.er.business.ai.service.dto.UploadAndReimburseRequest;
import kd.fi.er.business.ai.service.dto.UploadAndReimburseResponse;
import kd.fi.er.business.ai.service.dto.UploadRecognizeResponse;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.utils.AttachmentBindResult;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.PoolAttachmentBinder;
import kd.fi.er.formplugin.openapi.BillingPoolReimburseHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票上传识别 + 单据池报销一站式编排器
 * <p>
 * 流程： 1. 补全组织信息 2. [if ImmediateReim 且新建单据] 防重防刷 3. 上传识别发票或按序列号查询发票 4. 严格校验规则检查
 * 5. 确定业务事项 6. 发票进入单据池 7. 附件回落到最大金额单据池 8. [if ImmediateReim=true] 从单据池报销生成单据
 */
public class UploadAndReimburseOrchestrator implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(UploadAndReimburseOrchestrator.class);

    /**
     * Key of the only strict verify rule that can be waived. It is waived when the same serial
     * number still has a pool entry with a positive balance.
     */
    private static final String VERIFY_KEY_REPEAT = "repeat";

    /**
     * Does the recognition, serial-number query, mapping query, pool query and pool transfer calls
     * for doExecute.
     */
    private final InvoiceOpenApiService invoiceOpenApiService;
    /**
     * Used only for new bills that ask for immediate reimbursement.
     */
    private final ReimburseDedupHelper dedupHelper;

    public UploadAndReimburseOrchestrator(InvoiceOpenApiService invoiceOpenApiService, ReimburseDedupHelper dedupHelper) {
        this.invoiceOpenApiService = invoiceOpenApiService;
        this.dedupHelper = dedupHelper;
    }

    /**
     * The permission check runs only when an existing bill id greater than zero is given. New
     * bills go straight to doExecute.
     */
    public void execute(UploadAndReimburseRequest request, CustomApiResult<UploadAndReimburseResponse> result) {
        if (request != null && request.getBillId() != null && request.getBillId() > 0) {
            if (!ErPermissionServiceHelper.checkOperateAuth(request.getTargetEntityId(), request.getBillId())) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("no permission to operate this bill");
                return;
            }
        }

        UploadAndReimburseResponse response = doExecute(request);

        // MAPPING_NEEDS_DECISION counts as success, so the mapping result in the response data
        // reaches the caller with the success code. Every other status not listed here yields the
        // failure code.
        boolean success = "SUCCESS".equals(response.getStatus())
                || "POOL_ONLY_SUCCESS".equals(response.getStatus())
                || "MAPPING_NEEDS_DECISION".equals(response.getStatus());

        result.setData(response);
        result.setErrorCode(success ? "0000" : "9999");
        result.setStatus(success);
        // On failure the message is the phase error text that doExecute set.
        result.setMessage(success ? "success" : response.getErrorMsg());
    }

    /**
     * Every early return leaves the phase results set so far on the response, so a caller can see
     * how far the request got. The billInvoice object from the request is changed in place, and
     * later phases read those changes.
     */
    private UploadAndReimburseResponse doExecute(UploadAndReimburseRequest request) {
        UploadAndReimburseResponse response = new UploadAndReimburseResponse();
        BillInvoiceModel billInvoice = request.getBillInvoice();

        // 未传申请人时，从当前登录用户推导组织信息
        Long applierId = billInvoice.getApplierId();
        // Organization data is derived only when no applier is given. If an applier id is passed,
        // dept, company and cost fields are used exactly as sent, even when some are null.
        if (applierId == null || applierId <= 0) {
            applierId = Long.valueOf(RequestContext.get().getUserId());
            billInvoice.setApplierId(applierId);
            // 调用统一推导方法获取核心组织信息（部门、公司、成本公司）
            Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(applierId);

            // 从 billMap 中提取各字段并设置到 billInvoice
            DynamicObject dept = (DynamicObject) billMap.get("org");
            // The derived department fills both the department and the cost department, which the
            // mapping query needs later.
            if (dept != null) {
                Long deptId = (Long) dept.getPkValue();
                billInvoice.setDeptId(deptId);
                billInvoice.setCostDeptId(deptId);
            }

            Object companyId = billMap.get("company");
            // The instanceof checks leave a field unchanged when billMap holds null or a non-Long
            // value for it.
            if (companyId instanceof Long) {
                billInvoice.setCompanyId((Long) companyId);
            }

            Object costCompanyId = billMap.get("costcompany");
            if (costCompanyId instanceof Long) {
                billInvoice.setCostCompanyId((Long) costCompanyId);
            }

            logger.info("doExecute 从当前登录用户推导组织信息, applierId={}, deptId={}, companyId={}, costCompanyId={}",
                    applierId, billInvoice.getDeptId(), billInvoice.getCompanyId(), billInvoice.getCostCompanyId());
        }

        // 仅新建单据才检查防重防刷
        boolean isNewBill = request.getBillId() == null || request.getBillId() <= 0;
        // A true return from checkAndMarkCooldown rejects the request before any invoice work. Its
        // message is copied from the throwaway dedupResult into the response.
        if (isNewBill && Boolean.TRUE.equals(request.getImmediateReim())) {
            CustomApiResult<BillingPoolReimburseResultDTO> dedupResult = new CustomApiResult<>();
            if (dedupHelper.checkAndMarkCooldown(request.getTargetEntityId(), dedupResult)) {
                response.setStatus("DUPLICATE_REJECTED");
                response.setErrorMsg(dedupResult.getMessage());
                return response;
            }
        }

        // ========== 识别发票 ==========
        // 分支1：fileList 非空 → 上传识别
        // 分支2：fileList 为空但 serialNos 非空 → 发票云按序列号查询
        List<String> serialNos;

        // File upload takes priority: serialNos are ignored whenever fileList is non-empty.
        if (CollectionUtils.isNotEmpty(billInvoice.getFileList())) {
            // 分支1：上传并识别
            UploadRecognizeResponse uploadResult = invoiceOpenApiService.uploadAndRecognizeInvoices(billInvoice);

            UploadAndReimburseResponse.RecognizePhaseResult recognizePhase = new UploadAndReimburseResponse.RecognizePhaseResult();
            recognizePhase.setDetail(uploadResult);
            List<InvoiceResultDTO> invoiceList = uploadResult.getInvoiceList();
            // A null list counts as zero, so the counts are always set even when the service
            // returns no lists.
            recognizePhase.setRecognizedCount(invoiceList != null ? invoiceList.size() : 0);
            List<AttachmentResultDTO> failedList = uploadResult.getUploadFailedList();
            recognizePhase.setFailedCount(failedList != null ? failedList.size() : 0);
            response.setRecognizeResult(recognizePhase);

            // At least one recognized invoice is required before the failed-file checks below.
            if (invoiceList == null || invoiceList.isEmpty()) {
                response.setStatus("UPLOAD_FAILED");
                response.setFailedPhase("RECOGNIZE");
                response.setErrorMsg("No invoices recognized from uploaded files.");
                return response;
            }

            // One failed file rejects the whole request even if others were recognized. For
            // example, with three files and one upload failure, the status is
            // UPLOAD_PARTIAL_FAILED and the error message ends with "Failed count: 1".
            if (failedList != null && !failedList.isEmpty()) {
                response.setStatus("UPLOAD_PARTIAL_FAILED");
                response.setFailedPhase("RECOGNIZE");
                response.setErrorMsg("Some files failed to upload or recognize. " +
                        "Reimbursement requires all invoices to ensure amount integrity. " +
                        "Failed count: " + failedList.size());
                return response;
            }

            // 再检查 attachmentList 中是否有 status=false 的识别失败项
            List<AttachmentResultDTO> recognizeAttachmentList = uploadResult.getAttachmentList();
            // Attachments that uploaded but have status false are a second failure kind. They are
            // counted separately with the same outcome.
            if (CollectionUtils.isNotEmpty(recognizeAttachmentList)) {
                long recognizeFailedCount = recognizeAttachmentList.stream()
                        .filter(att -> !att.isStatus())
                        .count();
                if (recognizeFailedCount > 0) {
                    response.setStatus("UPLOAD_PARTIAL_FAILED");
                    response.setFailedPhase("RECOGNIZE");
                    response.setErrorMsg("Some files failed to be recognized. " +
                            "Reimbursement requires all invoices to ensure amount integrity. " +
                            "Recognize failed count: " + recognizeFailedCount);
                    return response;
                }
            }

            // Invoices without invoiceJson or with a blank serialNo are silently dropped. For
            // example, three invoices where one lacks a serialNo continue with two serial numbers;
            // only an empty result is rejected.
            serialNos = extractSerialNos(invoiceList);
            if (serialNos.isEmpty()) {
                response.setStatus("UPLOAD_FAILED");
                response.setFailedPhase("RECOGNIZE");
                response.setErrorMsg("Invoices recognized but no valid serialNo extracted.");
                return response;
            }

        } else if (CollectionUtils.isNotEmpty(billInvoice.getSerialNos())) {
            // 分支2：按序列号查询（发票已在发票云）
            List<String> inputSerialNos = billInvoice.getSerialNos();
            logger.info("uploadAndReimburse 使用序列号查询路径, serialNos={}", inputSerialNos);

            // 序列号查询路径需要 costCompanyId，提前校验
            if (billInvoice.getCostCompanyId() == null) {
                response.setStatus("PARAM_INVALID");
                response.setFailedPhase("RECOGNIZE");
                response.setErrorMsg("costCompanyId is required when using serialNos mode.");
                return response;
            }

            List<InvoiceResultDTO> invoiceList = invoiceOpenApiService.queryInvoiceJsonBySerialNos(inputSerialNos, billInvoice.getCostCompanyId());

            // Only counts are compared, not which serial numbers came back. For example, three
            // requested and two found gives "Expected: 3, found: 2".
            if (invoiceList.size() < inputSerialNos.size()) {
                response.setStatus("QUERY_FAILED");
                response.setFailedPhase("RECOGNIZE");
                response.setErrorMsg("Some serialNos not found in invoice cloud. " +
                        "Reimbursement requires all invoices to ensure amount integrity. " +
                        "Expected: " + inputSerialNos.size() + ", found: " + invoiceList.size());
                return response;
            }

            serialNos = extractSerialNos(invoiceList);
            if (serialNos.isEmpty()) {
                response.setStatus("QUERY_FAILED");
                response.setFailedPhase("RECOGNIZE");
                response.setErrorMsg("Invoices queried but no valid serialNo extracted.");
                return response;
            }

            // 构建与上传识别分支格式一致的 recognizeResult
            UploadAndReimburseResponse.RecognizePhaseResult recognizePhase = new UploadAndReimburseResponse.RecognizePhaseResult();
            recognizePhase.setRecognizedCount(invoiceList.size());
            recognizePhase.setFailedCount(0);
            UploadRecognizeResponse queryResult = new UploadRecognizeResponse();
            queryResult.setInvoiceList(invoiceList);
            recognizePhase.setDetail(queryResult);
            response.setRecognizeResult(recognizePhase);

        } else {
            // Neither source was given, so no phase can run.
            response.setStatus("PARAM_INVALID");
            response.setFailedPhase("RECOGNIZE");
            response.setErrorMsg("Either fileList or serialNos must be provided in billInvoice.");
            return response;
        }

        // 检查 verifyResult 中 config="0" 的严格约束；repeat 规则在同序列号账单仍有可用余额时豁免
        UploadAndReimburseResponse.RecognizePhaseResult currentRecognizePhase = response.getRecognizeResult();
        // Runs for both branches, because both put the invoice list into the recognize detail.
        if (currentRecognizePhase != null
                && currentRecognizePhase.getDetail() != null
                && CollectionUtils.isNotEmpty(currentRecognizePhase.getDetail().getInvoiceList())) {
            // Balances are fetched once for all serial numbers before the loop. If that query
            // fails, the map is empty and no repeat rule is waived.
            Map<String, Boolean> serialNoHasUsableBillMap = queryUsableBillingPoolMap(serialNos);
            for (InvoiceResultDTO dto : currentRecognizePhase.getDetail().getInvoiceList()) {
                JSONObject json = dto.getInvoiceJson();
                if (json == null) {
                    continue;
                }
                JSONArray verifyResult = json.getJSONArray("verifyResult");
                if (verifyResult == null || verifyResult.isEmpty()) {
                    continue;
                }
                String serialNo = json.getString("serialNo");
                // Only rules with config "0" can block; rules with any other config value are
                // skipped.
                for (int i = 0; i < verifyResult.size(); i++) {
                    JSONObject item = verifyResult.getJSONObject(i);
                    if (!"0".equals(item.getString("config"))) {
                        continue;
                    }
                    String key = item.getString("key");
                    // For example, if serial S has pool entries with balances 0 and 50, the map
                    // holds true and the repeat rule is passed. Any other strict rule still
                    // blocks. A null serialNo finds no map entry, so it is never waived.
                    if (VERIFY_KEY_REPEAT.equals(key) && Boolean.TRUE.equals(serialNoHasUsableBillMap.get(serialNo))) {
                        logger.info("uploadAndReimburse 重复报销严格管控放行（账单仍有可用余额）, serialNo={}, rule={}",
                                serialNo, item.getString("name"));
                        continue;
                    }
                    // The first blocking rule ends the whole request; later invoices are not
                    // checked.
                    response.setStatus("VERIFY_BLOCKED");
                    response.setFailedPhase("RECOGNIZE");
                    response.setErrorMsg("Invoice blocked by strict verify rule: "
                            + "serialNo=" + serialNo
                            + ", rule=" + item.getString("name")
                            + ", msg=" + item.getString("msg"));
                    return response;
                }
            }
        }

        // ========== 确定业务事项 ID ==========
        String targetEntityId = request.getTargetEntityId();
        Long bizItemId;

        // For this entity type the business item comes only from the existing bill, never from
        // invoice mapping.
        if (ErEntityTypeUtils.isCardGridTripReimburseBill(targetEntityId)) {
            // 国际差旅报销单：仅支持编辑已有单据，业务事项从已有单据获取
            if (request.getBillId() == null || request.getBillId() <= 0) {
                response.setStatus("PARAM_INVALID");
                response.setFailedPhase("MAPPING");
                response.setErrorMsg("International trip reimburse only supports edit mode, billId is required.");
                return response;
            }
            DynamicObject existBill = BusinessDataServiceHelper.loadSingle(
                    request.getBillId(), targetEntityId);
            if (existBill == null) {
                response.setStatus("PARAM_INVALID");
                response.setFailedPhase("MAPPING");
                response.setErrorMsg("Bill not found: billId=" + request.getBillId()
                        + ", entityId=" + targetEntityId);
                return response;
            }
            // A bill whose bizitem gives a null or zero key cannot proceed.
            bizItemId = ErCommonUtils.getPk(existBill.get("bizitem"));
            if (bizItemId == null || bizItemId == 0) {
                response.setStatus("PARAM_INVALID");
                response.setFailedPhase("MAPPING");
                response.setErrorMsg("Target bill has no bizitem, cannot determine business item for international trip.");
                return response;
            }
            logger.info("uploadAndReimburse 国际差旅报销单, 从已有单据获取业务事项, billId={}, bizItemId={}",
                    request.getBillId(), bizItemId);
        } else {
            // 非国际差旅单：仅当组织参数齐全时查询业务事项映射
            List<InvoiceMappingItemResultDTO> mappingResultList = null;
            // allTrip starts true, so when any of the five organization fields is null the mapping
            // query is skipped and the default trip item is used.
            boolean allTrip = true;
            if (billInvoice.getApplierId() != null && billInvoice.getDeptId() != null
                    && billInvoice.getCompanyId() != null && billInvoice.getCostCompanyId() != null
                    && billInvoice.getCostDeptId() != null) {
                InvoiceMappingItemQueryModel mappingQuery = new InvoiceMappingItemQueryModel();
                mappingQuery.setSerialNos(serialNos);
                mappingQuery.setApplierId(billInvoice.getApplierId());
                mappingQuery.setDeptId(billInvoice.getDeptId());
                mappingQuery.setCompanyId(billInvoice.getCompanyId());
                mappingQuery.setCostCompanyId(billInvoice.getCostCompanyId());
                mappingQuery.setCostDeptId(billInvoice.getCostDeptId());
                MappingItemResult mappingItemResult = invoiceOpenApiService.queryMappingItems(mappingQuery);
                mappingResultList = mappingItemResult.getResultList();
                // The mapping service is consulted only to decide whether every mapped invoice
                // allows the trip item.
                allTrip = isAllMappedToTrip(mappingResultList);
            }

            // Returns before anything enters the pool; the caller gets the mapping list to decide
            // from.
            if (!allTrip) {
                response.setStatus("MAPPING_NEEDS_DECISION");
                response.setMappingResult(mappingResultList);
                return response;
            }

            // Every non-international path that reaches here uses the default trip item, whether
            // or not a mapping was queried.
            bizItemId = InvoiceOpenApiService.DEFAULT_STANDARD_TYPE_TRIP;
        }

        // ========== 发票进入单据池 ==========
        InvoiceToPoolReqModel poolReqModel = new InvoiceToPoolReqModel();
        // One pool item per serial number, all with the same business item.
        List<InvoiceToPoolReqModel.InvoicePoolItem> poolItems = new ArrayList<>(serialNos.size());
        for (String serialNo : serialNos) {
            InvoiceToPoolReqModel.InvoicePoolItem item = new InvoiceToPoolReqModel.InvoicePoolItem();
            item.setSerialNo(serialNo);
            item.setBizItemId(bizItemId);
            poolItems.add(item);
        }
        poolReqModel.setInvoiceItems(poolItems);
        poolReqModel.setInvoiceFrom(request.getInvoiceFrom());
        // 从 billInvoice 回传组织信息（复用已有字段）
        poolReqModel.setApplierId(billInvoice.getApplierId());
        poolReqModel.setDeptId(billInvoice.getDeptId());
        poolReqModel.setCompanyId(billInvoice.getCompanyId());
        poolReqModel.setCostCompanyId(billInvoice.getCostCompanyId());
        // 标记为已完成合规校验
        poolReqModel.setComplianceChecked(true);

        InvoiceToPoolResultDTO poolResultDTO = invoiceOpenApiService.transformInvoiceToPool(poolReqModel);

        // 构建 poolResult（poolList 在报销成功后置空）
        UploadAndReimburseResponse.PoolPhaseResult poolPhase = new UploadAndReimburseResponse.PoolPhaseResult();
        poolPhase.setSuccess(poolResultDTO.getSuccess());
        poolPhase.setPoolList(poolResultDTO.getPoolList());
        // An empty or missing config value is reported as the string "false".
        String enableCvpOcr = ErStdConfig.get("EnableCvpOcr");
        poolPhase.setRecognizeAttachmentsVisually(StringUtils.isEmpty(enableCvpOcr) ? "false" : enableCvpOcr);
        response.setPoolResult(poolPhase);

        // A null success value counts as failure.
        if (!Boolean.TRUE.equals(poolResultDTO.getSuccess())) {
            response.setStatus("POOL_FAILED");
            response.setFailedPhase("POOL");
            response.setErrorMsg(poolResultDTO.getErrorMsg());
            return response;
        }

        // ========== 附件回落到单据池 ==========
        List<String> attachmentUrls = collectAttachmentUrls(request, response);
        if (CollectionUtils.isNotEmpty(attachmentUrls)) {
            // All URLs go to the pool entry with the largest amount. Any URL that fails to bind
            // ends the request with ATTACHMENT_FAILED before reimbursement.
            AttachmentBindResult bindResult = PoolAttachmentBinder.bindToMaxAmountPool(attachmentUrls, poolResultDTO.getPoolList());
            if (!bindResult.isComplete()) {
                response.setStatus("ATTACHMENT_FAILED");
                response.setFailedPhase("ATTACHMENT");
                response.setErrorMsg(bindResult.buildErrorSummary());
                return response;
            }
        }

        // ========== 从单据池报销（ImmediateReim=true 时） ==========
        if (Boolean.TRUE.equals(request.getImmediateReim())) {
            // Only pool entries that succeeded and have an id are reimbursed. For example, three
            // entries with one failed pass two ids.
            List<Long> poolIds = poolResultDTO.getPoolList().stream()
                    .filter(p -> Boolean.TRUE.equals(p.getSuccess()) && p.getPoolId() != null)
                    .map(InvoiceToPoolResultDTO.PoolInfoDTO::getPoolId)
                    .collect(Collectors.toList());

            BillingPoolReimburseReqModel reimburseReq = new BillingPoolReimburseReqModel();
            reimburseReq.setBillingPoolIds(poolIds);
            reimburseReq.setTargetEntityId(request.getTargetEntityId());
            // billId may be null or non-positive for a new bill; it is passed through unchanged.
            reimburseReq.setBillId(request.getBillId());
            reimburseReq.setApplyBillRefs(request.getApplyBillRefs());
            BillingPoolReimburseResultDTO reimburseDTO = BillingPoolReimburseHelper.reimburseFromBillingPool(reimburseReq);

            // 构建 reimburseResult
            UploadAndReimburseResponse.ReimbursePhaseResult reimbursePhase = new UploadAndReimburseResponse.ReimbursePhaseResult();
            // Message, entity id and draw-apply results are kept on both success and failure.
            reimbursePhase.setSuccess(reimburseDTO.getSuccess());
            reimbursePhase.setMessage(reimburseDTO.getMessage());
            reimbursePhase.setEntityId(reimburseDTO.getEntityId());
            reimbursePhase.setDrawApplyResults(reimburseDTO.getDrawApplyResults());

            // Bill id, number and submit validation are copied only on success.
            if (Boolean.TRUE.equals(reimburseDTO.getSuccess())) {
                reimbursePhase.setBillId(reimburseDTO.getBillId());
                reimbursePhase.setBillNo(reimburseDTO.getBillNo());
                reimbursePhase.setSubmitValidate(reimburseDTO.getSubmitValidate());

                // 全量快照（可配置开关）
                if (ErStdConfig.getBoolean("poolintoreimburse.savesnapshot")) {
                    DynamicObject bill = BillSnapshotHelper.getSnapshotBill(reimburseDTO.getBillId().toString(), reimburseDTO.getEntityId());
                    if (bill != null) {
                        reimbursePhase.setBillSnapshot(BillSnapshotHelper.buildSnapshot(bill));
                    }
                }

                response.setStatus("SUCCESS");
                // 报销成功：清空 poolList，只保留汇总
                poolPhase.setPoolList(null);
            } else {
                response.setStatus("REIMBURSE_FAILED");
                response.setFailedPhase("REIMBURSE");
                response.setErrorMsg(reimburseDTO.getMessage());
            }
            response.setReimburseResult(reimbursePhase);
        } else {
            // ImmediateReim=false：仅入池和绑定附件
            response.setStatus("POOL_ONLY_SUCCESS");
        }

        return response;
    }

    /**
     * 查询账单池中可用（余额 > 0）的 serialNo，用于放宽 "repeat" 规则的严格管控。
     * <p>同一序列号若存在任一有余额账单，跳过重复报销阻断。
     * 查询失败时返回空 Map，此时所有 repeat 规则都会被阻断。
     *
     * @param serialNos 待报销发票的序列号列表
     * @return Map&lt;serialNo, 是否有可用余额&gt;，非null
     */
    private Map<String, Boolean> queryUsableBillingPoolMap(List<String> serialNos) {
        // An empty or null input skips the remote query.
        if (CollectionUtils.isEmpty(serialNos)) {
            return Collections.emptyMap();
        }
        Map<String, Boolean> resultMap = new HashMap<>(serialNos.size());
        try {
            PoolQueryReqModel queryReqModel = new PoolQueryReqModel();
            queryReqModel.setSerialNos(serialNos);
            List<InvoiceToPoolResultDTO.PoolInfoDTO> pools = invoiceOpenApiService.queryBillingPools(queryReqModel);
            if (CollectionUtils.isEmpty(pools)) {
                // No pools means an empty map, so every repeat rule blocks.
                return resultMap;
            }
            for (InvoiceToPoolResultDTO.PoolInfoDTO pool : pools) {
                String serialNo = pool.getSerialNo();
                if (StringUtils.isBlank(serialNo)) {
                    continue;
                }
                BigDecimal balance = pool.getOriBalanceAmount();
                // A null balance counts as not usable.
                boolean usable = balance != null && balance.compareTo(BigDecimal.ZERO) > 0;
                // 一对多场景下，同一 serialNo 任意有可用账单即可放行
                resultMap.merge(serialNo, usable, (oldVal, newVal) -> oldVal || newVal);
            }
            return resultMap;
        } catch (Exception e) {
            logger.warn("uploadAndReimburse 查询账单池可用余额失败，重复报销严格管控不予豁免", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Keeps the input order and does not remove duplicates. Invoices with no JSON or a blank
     * serialNo are skipped, so the result can be shorter than the input.
     */
    private List<String> extractSerialNos(List<InvoiceResultDTO> invoiceList) {
        if (invoiceList == null || invoiceList.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> serialNos = new ArrayList<>(invoiceList.size());
        for (InvoiceResultDTO dto : invoiceList) {
            if (dto.getInvoiceJson() != null) {
                String serialNo = dto.getInvoiceJson().getString("serialNo");
                if (StringUtils.isNotBlank(serialNo)) {
                    serialNos.add(serialNo);
                }
            }
        }
        return serialNos;
    }

    /**
     * Request-supplied URLs come first, followed by recognized attachments with status true and a
     * non-blank URL. Duplicates are not removed.
     */
    private List<String> collectAttachmentUrls(UploadAndReimburseRequest request, UploadAndReimburseResponse response) {
        List<String> attachmentUrls = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(request.getAttachmentFileUrls())) {
            attachmentUrls.addAll(request.getAttachmentFileUrls());
        }

        UploadAndReimburseResponse.RecognizePhaseResult recognizePhase = response.getRecognizeResult();
        if (recognizePhase != null && recognizePhase.getDetail() != null
                && CollectionUtils.isNotEmpty(recognizePhase.getDetail().getAttachmentList())) {
            for (AttachmentResultDTO att : recognizePhase.getDetail().getAttachmentList()) {
                if (att.isStatus() && StringUtils.isNotBlank(att.getFileUrl())) {
                    attachmentUrls.add(att.getFileUrl());
                }
            }
        }

        return attachmentUrls;
    }

    /**
     * A null or empty list counts as all trip, so a mapping query that returns nothing lets the
     * trip item through. An entry with no bizItems is ignored. An entry whose bizItems lack the
     * trip id fails the check. For example, A with {trip, X} and B with {} passes, while A with
     * {X} alone fails.
     */
    private boolean isAllMappedToTrip(List<InvoiceMappingItemResultDTO> resultList) {
        if (resultList == null || resultList.isEmpty()) {
            return true;
        }
        for (InvoiceMappingItemResultDTO dto : resultList) {
            List<BizItemDTO> bizItems = dto.getBizItems();
            if (bizItems != null && !bizItems.isEmpty()) {
                boolean hasTrip = false;
                for (BizItemDTO item : bizItems) {
                    if (InvoiceOpenApiService.DEFAULT_STANDARD_TYPE_TRIP.equals(item.getBizItemId())) {
                        hasTrip = true;
                        break;
                    }
                }
                if (!hasTrip) {
                    return false;
                }
            }
        }
        return true;
    }
}
