package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.AttachmentResultDTO;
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
import kd.fi.er.business.ai.service.dto.InvoiceFileModel;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemQueryModel;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResponse;
import kd.fi.er.business.ai.service.dto.InvoiceResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.business.ai.service.dto.MappingItemResult;
import kd.fi.er.business.ai.service.dto.PoolQueryReqModel;
import kd.fi.er.business.ai.service.dto.TripBizItemQueryModel;
import kd.fi.er.business.ai.service.dto.UploadRecognizeResponse;
import kd.fi.er.business.utils.ErHttpClient;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/** 发票与账单池 OpenAPI 服务 */
public class InvoiceOpenApiService implements Serializable {

    public static final Long DEFAULT_STANDARD_TYPE_TRIP = 20001L;

    private static final Log logger = LogFactory.getLog(InvoiceOpenApiService.class);

    /** 发票查验：逐个查询条件的发票交发票云查验，未知流水号也给出一行 */
    public List<InvoiceCheckResultDTO> checkInvoices(List<BillInvoiceQueryModel> billInvoiceQueryList) {
        List<InvoiceCheckResultDTO> results = new ArrayList<>();
        for (BillInvoiceQueryModel query : billInvoiceQueryList) {
            results.addAll(cloud("check", query.getCostCompanyId(), "serialNos", serialNos(query))
                    .getJSONArray("results").toJavaList(InvoiceCheckResultDTO.class));
        }
        return results;
    }

    /** 发票采集识别：文件采集到费用承担公司的发票库，返回发票（含流水号、校验结果）、附件与下载失败的文件 */
    public UploadRecognizeResponse uploadAndRecognizeInvoices(BillInvoiceModel billInvoice) {
        UploadRecognizeResponse response = new UploadRecognizeResponse();
        response.setInvoiceList(new ArrayList<>());
        response.setAttachmentList(new ArrayList<>());
        response.setUploadFailedList(new ArrayList<>());
        JSONArray files = files("collect", billInvoice);
        for (int i = 0; i < files.size(); i++) {
            AttachmentResultDTO attachment = attachment(billInvoice.getFileList().get(i), files.getJSONObject(i));
            boolean fetched = !"unreachable".equals(files.getJSONObject(i).getString("result"));
            (fetched ? response.getAttachmentList() : response.getUploadFailedList()).add(attachment);
            files.getJSONObject(i).getJSONArray("invoices").forEach(o -> response.getInvoiceList().add(invoice((JSONObject) o)));
        }
        logger.info("uploadAndRecognizeInvoices 发票 {} 张, 附件 {} 个, 下载失败 {} 个", response.getInvoiceList().size(),
                response.getAttachmentList().size(), response.getUploadFailedList().size());
        return response;
    }

    /** 发票识别（不采集入库） */
    public InvoiceRecognizeResponse recognizeInvoices(BillInvoiceModel billInvoice) {
        InvoiceRecognizeResponse response = new InvoiceRecognizeResponse();
        response.setInvoices(new ArrayList<>());
        response.setFailedFiles(new ArrayList<>());
        JSONArray files = files("recognize", billInvoice);
        for (int i = 0; i < files.size(); i++) {
            AttachmentResultDTO attachment = attachment(billInvoice.getFileList().get(i), files.getJSONObject(i));
            if (!attachment.isStatus()) {
                response.getFailedFiles().add(attachment);
            }
            response.getInvoices().addAll(files.getJSONObject(i).getJSONArray("invoices").toJavaList(JSONObject.class));
        }
        return response;
    }

    /** 发票查询：单据费用明细的发票，或按流水号 */
    public List<InvoiceResultDTO> queryInvoices(BillInvoiceQueryModel billInvoiceQuery) {
        return queryInvoiceJsonBySerialNos(serialNos(billInvoiceQuery), billInvoiceQuery.getCostCompanyId());
    }

    /** 发票映射业务事项；发票云未知的流水号记入 extServiceErrorMsg */
    public MappingItemResult queryMappingItems(InvoiceMappingItemQueryModel query) {
        MappingItemResult result = new MappingItemResult();
        result.setResultList(new ArrayList<>());
        Set<String> unknown = new LinkedHashSet<>(query.getSerialNos());
        for (InvoiceResultDTO invoice : queryInvoiceJsonBySerialNos(query.getSerialNos(), query.getCostCompanyId())) {
            JSONObject json = invoice.getInvoiceJson();
            unknown.remove(json.getString("serialNo"));
            InvoiceMappingItemResultDTO dto = new InvoiceMappingItemResultDTO();
            dto.setSerialNo(json.getString("serialNo"));
            dto.setInvoiceType(json.getString("invoiceType"));
            dto.setAmount(json.getBigDecimal("totalAmount"));
            dto.setBizItems(mapBizItems(dto.getInvoiceType(), query.getCostCompanyId()).stream()
                    .map(InvoiceOpenApiService::toBizItem).collect(Collectors.toList()));
            result.getResultList().add(dto);
        }
        result.setExtServiceErrorMsg(unknown.isEmpty() ? null : "Invoices not found in the invoice cloud: " + String.join(", ", unknown));
        return result;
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

    /** 发票映射到的差旅类业务事项，去重 */
    public List<BizItemDTO> mappingTripItems(TripBizItemQueryModel query) {
        Map<Object, BizItemDTO> trips = new LinkedHashMap<>();
        for (InvoiceResultDTO invoice : queryInvoiceJsonBySerialNos(query.getSerialNos(), query.getCostCompanyId())) {
            for (DynamicObject item : mapBizItems(invoice.getInvoiceJson().getString("invoiceType"), query.getCostCompanyId())) {
                if ("trip".equals(item.getString("specialbill"))) {
                    trips.putIfAbsent(item.getPkValue(), toBizItem(item));
                }
            }
        }
        return new ArrayList<>(trips.values());
    }

    /** 按编码查询业务事项的特殊单据类型，未知编码为 null */
    public List<BizItemSpecialTypeResultDTO> queryBizItemSpecialTypes(List<String> bizItemNumbers) {
        List<BizItemSpecialTypeResultDTO> results = new ArrayList<>();
        for (String number : bizItemNumbers) {
            DynamicObject[] items = BusinessDataServiceHelper.load("er_bizitem", new QFilter[]{new QFilter("number", "=", number)});
            BizItemSpecialTypeResultDTO dto = new BizItemSpecialTypeResultDTO();
            dto.setBizItemNumber(number);
            dto.setSpecialBill(items.length == 0 ? null : items[0].getString("specialbill"));
            results.add(dto);
        }
        return results;
    }

    public List<BillingPoolAuditResultDTO> auditBillingPoolsWithResult(BillingPoolAuditReqModel reqModel) {
        throw new KDBizException("not implemented");
    }

    /** 按流水号从发票云查询发票（costCompanyId 为空时不限公司），未知流水号不返回 */
    public List<InvoiceResultDTO> queryInvoiceJsonBySerialNos(List<String> serialNos, Long costCompanyId) {
        return cloud("query", costCompanyId, "serialNos", serialNos).getJSONArray("invoices").stream()
                .map(o -> invoice((JSONObject) o)).collect(Collectors.toList());
    }

    /** 发票类型可映射的业务事项：已启用、发票类型列表包含该类型、费用项目不限公司或属于费用承担公司 */
    public static List<DynamicObject> mapBizItems(String invoiceType, Long costCompanyId) {
        QFilter filter = new QFilter("enable", "=", true)
                .and(new QFilter("expenseitem.company", "in", Arrays.asList(null, costCompanyId)));
        return Arrays.stream(BusinessDataServiceHelper.load("er_bizitem", new QFilter[]{filter}))
                .filter(item -> ((List<?>) item.get("invoicetypes")).contains(invoiceType)).collect(Collectors.toList());
    }

    private static BizItemDTO toBizItem(DynamicObject item) {
        BizItemDTO dto = new BizItemDTO();
        dto.setBizItemId((Long) item.getPkValue());
        dto.setNumber(item.getString("number"));
        dto.setName(item.getString("name"));
        return dto;
    }

    private static JSONObject cloud(String op, Long companyId, String key, Object value) {
        JSONObject body = new JSONObject();
        body.put("companyId", companyId);
        body.put(key, value);
        return ErHttpClient.postJson(ErStdConfig.get("invoicecloud.url") + "/" + op, body);
    }

    private static JSONArray files(String op, BillInvoiceModel billInvoice) {
        return cloud(op, billInvoice.getCostCompanyId(), "fileUrls", billInvoice.getFileList().stream()
                .map(InvoiceFileModel::getFileUrl).collect(Collectors.toList())).getJSONArray("files");
    }

    private static AttachmentResultDTO attachment(InvoiceFileModel file, JSONObject result) {
        AttachmentResultDTO attachment = new AttachmentResultDTO();
        attachment.setFileName(file.getFileName());
        attachment.setFileUrl(file.getFileUrl());
        attachment.setStatus("ok".equals(result.getString("result")));
        attachment.setMessage(result.getString("message"));
        return attachment;
    }

    private static InvoiceResultDTO invoice(JSONObject json) {
        InvoiceResultDTO dto = new InvoiceResultDTO();
        dto.setInvoiceJson(json);
        return dto;
    }

    private static List<String> serialNos(BillInvoiceQueryModel query) {
        if (query.getBillId() == null) {
            return query.getSerialNos();
        }
        return BusinessDataServiceHelper.loadSingle(query.getBillId(), query.getEntityId()).getDynamicObjectCollection("expenseentry")
                .stream().map(row -> row.getString("serialno")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }
}
