package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.er.business.ai.service.dto.BillInvoiceModel;
import kd.fi.er.business.ai.service.dto.BillInvoiceQueryModel;
import kd.fi.er.business.ai.service.dto.BillingPoolAuditReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolAuditResultDTO;
import kd.fi.er.business.ai.service.dto.BillingPoolClarifyQueryReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolClarifyResultDTO;
import kd.fi.er.business.ai.service.dto.BillingPoolUpdateBizItemReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolUpdateBizItemResultDTO;
import kd.fi.er.business.ai.service.dto.BizItemDTO;
import kd.fi.er.business.ai.service.dto.BizItemSpecialTypeResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceCheckResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemQueryModel;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResponse;
import kd.fi.er.business.ai.service.dto.InvoiceResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.business.ai.service.dto.MappingItemResult;
import kd.fi.er.business.ai.service.dto.PoolQueryReqModel;
import kd.fi.er.business.ai.service.dto.TripBizItemQueryModel;
import kd.fi.er.business.ai.service.dto.UploadRecognizeResponse;

/** 发票与账单池 OpenAPI 服务 */
public class InvoiceOpenApiService implements Serializable {

    public static final Long DEFAULT_STANDARD_TYPE_TRIP = 20001L;

    public List<InvoiceCheckResultDTO> checkInvoices(List<BillInvoiceQueryModel> billInvoiceQueryList) {
        throw new KDBizException("not implemented");
    }

    public UploadRecognizeResponse uploadAndRecognizeInvoices(BillInvoiceModel billInvoice) {
        throw new KDBizException("not implemented");
    }

    public InvoiceRecognizeResponse recognizeInvoices(BillInvoiceModel billInvoice) {
        throw new KDBizException("not implemented");
    }

    public List<InvoiceResultDTO> queryInvoices(BillInvoiceQueryModel billInvoiceQuery) {
        throw new KDBizException("not implemented");
    }

    public MappingItemResult queryMappingItems(InvoiceMappingItemQueryModel query) {
        throw new KDBizException("not implemented");
    }

    public InvoiceToPoolResultDTO transformInvoiceToPool(InvoiceToPoolReqModel reqModel) {
        throw new KDBizException("not implemented");
    }

    public List<InvoiceToPoolResultDTO.PoolInfoDTO> queryBillingPools(PoolQueryReqModel reqModel) {
        throw new KDBizException("not implemented");
    }

    public List<BillingPoolClarifyResultDTO> queryBillingPoolsForClarify(BillingPoolClarifyQueryReqModel reqModel) {
        throw new KDBizException("not implemented");
    }

    public BillingPoolUpdateBizItemResultDTO updateBillingPoolBizItem(BillingPoolUpdateBizItemReqModel reqModel) {
        throw new KDBizException("not implemented");
    }

    public List<BizItemDTO> mappingTripItems(TripBizItemQueryModel query) {
        throw new KDBizException("not implemented");
    }

    public List<BizItemSpecialTypeResultDTO> queryBizItemSpecialTypes(List<String> bizItemNumbers) {
        throw new KDBizException("not implemented");
    }

    public List<BillingPoolAuditResultDTO> auditBillingPoolsWithResult(BillingPoolAuditReqModel reqModel) {
        throw new KDBizException("not implemented");
    }

    public List<InvoiceResultDTO> queryInvoiceJsonBySerialNos(List<String> serialNos, Long costCompanyId) {
        throw new KDBizException("not implemented");
    }
}
