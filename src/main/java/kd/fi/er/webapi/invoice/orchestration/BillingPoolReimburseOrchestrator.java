/*
 * Runs a create-or-edit reimbursement request from the billing pool and writes the outcome into
 * the caller's result. For an existing bill it checks operate permission first. For a new bill it
 * consults the shared ReimburseDedupHelper before the work and marks the entity in flight during
 * it. The core save runs next, and an optional bill snapshot is attached. For new bills, the
 * in-flight mark is always released at the end, and a result that took too long is cached.
 */
package kd.fi.er.webapi.invoice.orchestration;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.BillSnapshotHelper;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.formplugin.openapi.BillingPoolReimburseHelper;

/**
 * 从计票池创建单据（reimburse）业务编排器
 * <p>编排流程：权限校验→dedup检查→调用核心处理→组装结果
 */
public class BillingPoolReimburseOrchestrator implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(BillingPoolReimburseOrchestrator.class);

    /**
     * One helper per orchestrator instance; the same object is returned by getDedupHelper, so
     * callers see the same dedup state.
     */
    private final ReimburseDedupHelper dedupHelper;

    public BillingPoolReimburseOrchestrator() {
        this.dedupHelper = new ReimburseDedupHelper();
    }

    /**
     * 执行从计票池创建单据的完整编排流程
     *
     * @param reqModel 报销请求参数
     * @param result   输出参数，写入处理结果
     */
    public void execute(BillingPoolReimburseReqModel reqModel, CustomApiResult<BillingPoolReimburseResultDTO> result) {
        // A request counts as new when the model, its bill id, or a positive bill id is missing;
        // for example, bill id 0 is treated as new.
        boolean isNewBill = reqModel == null || reqModel.getBillId() == null || reqModel.getBillId() <= 0;
        String entityNumber = reqModel == null ? "" : reqModel.getTargetEntityId();
        long startTime = System.currentTimeMillis();

        // 编辑场景校验操作权限：无操作权限时拒绝。
        if (!isNewBill && !ErPermissionServiceHelper.checkOperateAuth(entityNumber, reqModel.getBillId())) {
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage("no permission to operate this bill");
            return;
        }

        // 新增场景按单据实体执行进行中/冷却期跳过逻辑。
        if (isNewBill && dedupHelper.checkAndMarkCooldown(entityNumber, result)) {
            return;
        }

        if (isNewBill) {
            // Marked only after the cooldown check passed; the matching clearInflight sits in the
            // finally below.
            dedupHelper.markInflight(entityNumber);
        }

        try {
            // 调用核心保存逻辑
            BillingPoolReimburseResultDTO dto = BillingPoolReimburseHelper.reimburseFromBillingPool(reqModel);

            // 按开关注入表单快照。
            if (Boolean.TRUE.equals(dto.getSuccess()) && ErStdConfig.getBoolean("poolintoreimburse.savesnapshot")) {
                DynamicObject bill = BillSnapshotHelper.getSnapshotBill(dto.getBillId().toString(), dto.getEntityId());
                if (bill != null) {
                    dto.setBillSnapshot(BillSnapshotHelper.buildSnapshot(bill));
                }
            }

            // 设置结果 data、错误码、状态和消息
            result.setData(dto);
            // Success maps to code 0000 with message "success"; anything else, including a null
            // success flag, maps to 9999 with the DTO's own message.
            result.setErrorCode(Boolean.TRUE.equals(dto.getSuccess()) ? "0000" : "9999");
            result.setStatus(Boolean.TRUE.equals(dto.getSuccess()));
            result.setMessage(Boolean.TRUE.equals(dto.getSuccess()) ? "success" : dto.getMessage());
        } finally {
            // 新增场景：处理耗时超过阈值时缓存结果，最后清除进行中标记。
            if (isNewBill) {
                try {
                    // getData() is null if the core call threw before setData, so nothing is
                    // cached then; a run of 60000 ms exceeds 55000 and is cached.
                    if (result.getData() != null && (System.currentTimeMillis() - startTime) > 55000L) {
                        dedupHelper.cacheSlowResult(entityNumber, result.getData());
                    }
                } finally {
                    dedupHelper.clearInflight(entityNumber);
                }
            }
        }
    }

    /**
     * 获取 DedupHelper
     */
    public ReimburseDedupHelper getDedupHelper() {
        return dedupHelper;
    }
}
