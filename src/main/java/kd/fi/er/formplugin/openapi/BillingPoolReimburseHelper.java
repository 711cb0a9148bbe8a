package kd.fi.er.formplugin.openapi;

import kd.bos.exception.KDBizException;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;

/** 账单池生成报销单工具 */
public class BillingPoolReimburseHelper {

    public static BillingPoolReimburseResultDTO reimburseFromBillingPool(BillingPoolReimburseReqModel reqModel) {
        throw new KDBizException("not implemented");
    }
}
