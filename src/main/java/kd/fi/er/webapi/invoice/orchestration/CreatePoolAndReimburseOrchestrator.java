/*
 * Pools a batch of invoices, optionally binds attachment files to one of the created pool entries,
 * and, when immediate reimbursement is requested, turns the pooled entries into an expense bill.
 * execute validates the request and checks permission, then delegates to doCreatePoolAndReimburse.
 * That method fills a single result DTO step by step and returns early on pool or attachment
 * failure. execute then derives overall success from the DTO's pool, attachment and reimburse
 * flags. buildCombinedErrorMessage picks the first failing stage's message.
 */
package kd.fi.er.webapi.invoice.orchestration;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.BillSnapshotHelper;
import kd.fi.er.business.ai.service.InvoiceOpenApiService;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolAndReimburseReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolAndReimburseResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.utils.AttachmentBindResult;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.PoolAttachmentBinder;
import kd.fi.er.formplugin.openapi.BillingPoolReimburseHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票入池并创建单据业务编排器
 * <p>编排流程：调用 InvoiceOpenApiService(发票入池) → BillingPoolReimburseHelper(创建ER单据)
 */
public class CreatePoolAndReimburseOrchestrator implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(CreatePoolAndReimburseOrchestrator.class);

    private final InvoiceOpenApiService invoiceOpenApiService;

    /**
     * The pool service is supplied by the caller; every execute call on this instance goes through
     * it.
     */
    public CreatePoolAndReimburseOrchestrator(InvoiceOpenApiService invoiceOpenApiService) {
        this.invoiceOpenApiService = invoiceOpenApiService;
    }

    /**
     * 执行发票入池并创建单据的完整编排流程
     *
     * @param reqModel 发票入池并创建单据请求参数
     * @param result   输出参数，写入处理结果
     */
    public void execute(InvoiceToPoolAndReimburseReqModel reqModel, CustomApiResult<InvoiceToPoolAndReimburseResultDTO> result) {
        // 空检查
        if (reqModel == null) {
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage("request model is null");
            return;
        }
        // 指定已有单据时校验操作权限。
        if (reqModel.getBillId() != null && reqModel.getBillId() > 0
                && !ErPermissionServiceHelper.checkOperateAuth(reqModel.getTargetEntityId(), reqModel.getBillId())) {
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage("no permission to operate this bill");
            return;
        }

        // 执行入池并创建单据
        InvoiceToPoolAndReimburseResultDTO dto = doCreatePoolAndReimburse(reqModel);

        // 组装结果
        // attachmentSuccess 语义：
        //   null  = 未执行附件绑定（入池失败或未提供 attachmentFileUrls）
        //   true  = 附件绑定成功
        //   false = 附件绑定失败，详情见 attachmentErrorMsg
        boolean overallSuccess;
        // The precedence is fixed: an attachment failure always fails the call, even if pooling
        // succeeded, and a null attachment flag falls through to the mode checks. Example: pool
        // true, attachment null, immediate true, reimburse false gives false.
        if (Boolean.FALSE.equals(dto.getAttachmentSuccess())) {
            // 附件绑定失败：调用方感知需补传
            overallSuccess = false;
        } else if (Boolean.TRUE.equals(reqModel.getImmediateReim())) {
            // 立即报销模式：入池和报销均需成功
            overallSuccess = Boolean.TRUE.equals(dto.getPoolSuccess()) && Boolean.TRUE.equals(dto.getReimburseSuccess());
        } else {
            // 仅入池模式：入池成功即整体成功
            overallSuccess = Boolean.TRUE.equals(dto.getPoolSuccess());
        }

        result.setData(dto);
        result.setErrorCode(overallSuccess ? "0000" : "9999");
        result.setStatus(overallSuccess);
        // On failure the message comes from the first failing stage, so the caller sees one
        // reason.
        result.setMessage(overallSuccess ? "success" : buildCombinedErrorMessage(dto));
    }

    /**
     * 执行入池（+ 可选附件绑定 + 可选报销）
     */
    private InvoiceToPoolAndReimburseResultDTO doCreatePoolAndReimburse(InvoiceToPoolAndReimburseReqModel reqModel) {
        InvoiceToPoolAndReimburseResultDTO dto = new InvoiceToPoolAndReimburseResultDTO();

        // 调用发票入池
        InvoiceToPoolReqModel poolReqModel = new InvoiceToPoolReqModel();
        // Only invoice, source and organisation fields go to pooling; the target entity, bill id
        // and apply refs are used only for the reimburse step.
        poolReqModel.setInvoiceItems(reqModel.getInvoiceItems());
        poolReqModel.setInvoiceFrom(reqModel.getInvoiceFrom());
        poolReqModel.setApplierId(reqModel.getApplierId());
        poolReqModel.setDeptId(reqModel.getDeptId());
        poolReqModel.setCompanyId(reqModel.getCompanyId());
        poolReqModel.setCostCompanyId(reqModel.getCostCompanyId());

        InvoiceToPoolResultDTO poolResult = invoiceOpenApiService.transformInvoiceToPool(poolReqModel);

        // 回填当前 EnableCvpOcr 配置值（供调用方判断附件是否会被视觉识别覆盖）
        String enableCvpOcr = ErStdConfig.get("EnableCvpOcr");
        // A missing or empty config value is reported as "false"; any other value is passed
        // through as the raw string.
        dto.setRecognizeAttachmentsVisually(StringUtils.isEmpty(enableCvpOcr) ? "false" : enableCvpOcr);
        // Pool fields are copied before the success check, so a failed pooling still returns its
        // list and error message.
        dto.setPoolList(poolResult.getPoolList());
        dto.setPoolSuccess(poolResult.getSuccess());
        dto.setPoolErrorMsg(poolResult.getErrorMsg());

        if (Boolean.TRUE.equals(poolResult.getSuccess())) {
            // 入池成功后：附件绑定
            List<String> attachmentFileUrls = reqModel.getAttachmentFileUrls();
            // With no URLs, attachmentSuccess stays null, which execute treats as "not attempted"
            // rather than as failure.
            if (attachmentFileUrls != null && !attachmentFileUrls.isEmpty()) {
                AttachmentBindResult bindResult = PoolAttachmentBinder.bindToMaxAmountPool(
                        attachmentFileUrls, poolResult.getPoolList());
                // An incomplete bind returns immediately, so no bill is created even when
                // immediate reimbursement was requested.
                if (!bindResult.isComplete()) {
                    // 附件有失败：整体失败，不继续报销
                    dto.setAttachmentSuccess(false);
                    dto.setAttachmentErrorMsg(bindResult.buildErrorSummary());
                    return dto;
                }
                dto.setAttachmentSuccess(true);
            }
        }

        if (!Boolean.TRUE.equals(poolResult.getSuccess())) {
            // 入池失败，不继续报销
            return dto;
        }

        // 如果需要立即报销，继续调用 BillingPoolReimburseHelper
        if (Boolean.TRUE.equals(reqModel.getImmediateReim())) {
            // Pool ids keep the order of the returned pool list and become the billing pool ids of
            // the reimburse request.
            List<Long> poolIds = poolResult.getPoolList()
                .stream()
                .map(InvoiceToPoolResultDTO.PoolInfoDTO::getPoolId)
                .collect(Collectors.toList());

            BillingPoolReimburseReqModel reimburseReq = new BillingPoolReimburseReqModel();
            reimburseReq.setBillingPoolIds(poolIds);
            reimburseReq.setTargetEntityId(reqModel.getTargetEntityId());
            reimburseReq.setBillId(reqModel.getBillId());
            reimburseReq.setApplyBillRefs(reqModel.getApplyBillRefs());
            reimburseReq.setApplierId(reqModel.getApplierId());
            reimburseReq.setDeptId(reqModel.getDeptId());
            reimburseReq.setCompanyId(reqModel.getCompanyId());
            reimburseReq.setCostCompanyId(reqModel.getCostCompanyId());

            BillingPoolReimburseResultDTO reimburseResult = BillingPoolReimburseHelper.reimburseFromBillingPool(reimburseReq);
            dto.setReimburseSuccess(reimburseResult.getSuccess());
            // The reimburse error message is set only on failure, so a successful run carries a
            // null reimburse message.
            dto.setReimburseErrorMsg(
                Boolean.TRUE.equals(reimburseResult.getSuccess()) ? null : reimburseResult.getMessage());
            // Bill id, number, entity and draw-apply results are copied whether or not
            // reimbursement succeeded.
            dto.setBillId(reimburseResult.getBillId());
            dto.setBillNo(reimburseResult.getBillNo());
            dto.setEntityId(reimburseResult.getEntityId());
            dto.setDrawApplyResults(reimburseResult.getDrawApplyResults());

            // 报销成功后瘦身：清空 poolList，保留 submitValidate 校验结果
            if (Boolean.TRUE.equals(reimburseResult.getSuccess())) {
                // The pool list is dropped only after a successful reimbursement; on failure it
                // stays, so the caller still sees what was pooled.
                dto.setPoolList(null);
                dto.setSubmitValidate(reimburseResult.getSubmitValidate());
                // 保存成功后根据开关构建表单快照。
                if (ErStdConfig.getBoolean("poolintoreimburse.savesnapshot")) {
                    DynamicObject bill = BillSnapshotHelper.getSnapshotBill(
                            reimburseResult.getBillId().toString(), reimburseResult.getEntityId());
                    if (bill != null) {
                        dto.setBillSnapshot(BillSnapshotHelper.buildSnapshot(bill));
                    }
                }
            }
        }

        return dto;
    }

    /**
     * Checks stages in processing order: pool, then attachment, then reimburse. With pool true and
     * attachment null, the reimburse message is returned.
     */
    private String buildCombinedErrorMessage(InvoiceToPoolAndReimburseResultDTO dto) {
        if (!Boolean.TRUE.equals(dto.getPoolSuccess())) {
            return dto.getPoolErrorMsg();
        }
        if (Boolean.FALSE.equals(dto.getAttachmentSuccess())) {
            return dto.getAttachmentErrorMsg();
        }
        return dto.getReimburseErrorMsg();
    }
}
