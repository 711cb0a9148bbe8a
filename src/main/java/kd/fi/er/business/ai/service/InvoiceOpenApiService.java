/*
 * Serves invoice and billing-pool operations by combining calls to an external invoice cloud with
 * reads and writes of the er_billingpool and er_bizitem entities. All cloud traffic goes through
 * cloud, which posts a JSON body holding a company id and one payload field to a configured base
 * URL plus an operation name. Invoice results are wrapped as InvoiceResultDTO around the raw JSON.
 * Pool creation looks invoices up by serial number, checks existing pools and strict verification
 * items, and saves only when nothing is refused. Pool queries are limited to the current user
 * through callerPools, and invoice types map to business items through mapBizItems.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErHttpClient;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/** 发票与账单池 OpenAPI 服务 */
public class InvoiceOpenApiService implements Serializable {

    public static final Long DEFAULT_STANDARD_TYPE_TRIP = 20001L;

    private static final Log logger = LogFactory.getLog(InvoiceOpenApiService.class);

    /** 发票查验：逐个查询条件的发票交发票云查验，未知流水号也给出一行 */
    public List<InvoiceCheckResultDTO> checkInvoices(List<BillInvoiceQueryModel> billInvoiceQueryList) {
        // Each query makes its own "check" call; its serial numbers come from the bill's expense
        // rows when a bill id is set, otherwise from the query's list.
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
        // The cloud's files array is read by index and paired with the same index in the request's
        // file list, so it must come back in request order and length.
        JSONArray files = files("collect", billInvoice);
        for (int i = 0; i < files.size(); i++) {
            AttachmentResultDTO attachment = attachment(billInvoice.getFileList().get(i), files.getJSONObject(i));
            // Only the result "unreachable" moves a file to the failed list; any other result that
            // is not "ok" still counts as an attachment, with status false.
            boolean fetched = !"unreachable".equals(files.getJSONObject(i).getString("result"));
            (fetched ? response.getAttachmentList() : response.getUploadFailedList()).add(attachment);
            // Invoices are taken from every file entry, including ones marked unreachable.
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
            // Unlike the collecting variant, every file whose result is not "ok" goes to the
            // failed list, and invoices stay raw JSON.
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
        // Starts with all requested serial numbers in request order, duplicates collapsed; each
        // one the cloud returns is removed, so only unknown ones are left.
        Set<String> unknown = new LinkedHashSet<>(query.getSerialNos());
        for (InvoiceResultDTO invoice : queryInvoiceJsonBySerialNos(query.getSerialNos(), query.getCostCompanyId())) {
            JSONObject json = invoice.getInvoiceJson();
            unknown.remove(json.getString("serialNo"));
            InvoiceMappingItemResultDTO dto = new InvoiceMappingItemResultDTO();
            dto.setSerialNo(json.getString("serialNo"));
            dto.setInvoiceType(json.getString("invoiceType"));
            dto.setAmount(json.getBigDecimal("totalAmount"));
            // Candidates are found by invoice type and cost company, so two invoices of the same
            // type get the same list.
            dto.setBizItems(mapBizItems(dto.getInvoiceType(), query.getCostCompanyId()).stream()
                    .map(InvoiceOpenApiService::toBizItem).collect(Collectors.toList()));
            result.getResultList().add(dto);
        }
        // With serials A, B, C where B is unknown, the message ends "B"; when all are found it
        // stays null.
        result.setExtServiceErrorMsg(unknown.isEmpty() ? null : "Invoices not found in the invoice cloud: " + String.join(", ", unknown));
        return result;
    }

    /**
     * 发票入池：发票须为发票云已知、未在有余额的账单池中，未做合规校验时不得有严格（config 为 0）的校验项；
     * 任一发票被拒则全部不入池。每张发票一条账单池（状态 A，金额与余额为价税合计）；
     * 已在申请人自己有余额的账单池中的发票，交回该账单池
     */
    public InvoiceToPoolResultDTO transformInvoiceToPool(InvoiceToPoolReqModel reqModel) {
        List<String> serialNos = reqModel.getInvoiceItems().stream()
                .map(InvoiceToPoolReqModel.InvoicePoolItem::getSerialNo).collect(Collectors.toList());
        // On a duplicate serial number in the cloud reply, the first invoice JSON is kept.
        Map<String, JSONObject> invoices = queryInvoiceJsonBySerialNos(serialNos, reqModel.getCostCompanyId()).stream()
                .collect(Collectors.toMap(i -> i.getInvoiceJson().getString("serialNo"), InvoiceResultDTO::getInvoiceJson, (a, b) -> a));
        List<DynamicObject> pools = new ArrayList<>();
        List<String> reasons = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Without an explicit applier, the pools belong to the calling user.
        Long applierId = reqModel.getApplierId() == null ? RequestContext.get().getCurrUserId() : reqModel.getApplierId();
        for (InvoiceToPoolReqModel.InvoicePoolItem item : reqModel.getInvoiceItems()) {
            JSONObject json = invoices.get(item.getSerialNo());
            // Finds pools with this serial number and a positive balance for any applier; only the
            // first match is inspected.
            DynamicObject[] pooled = BusinessDataServiceHelper.load("er_billingpool", new QFilter[]{
                    new QFilter("serialno", "=", item.getSerialNo()).and(new QFilter("balance", ">", 0))});
            // A pool already held with a balance by the same applier is returned as-is, but only
            // the first time its serial appears; seen.add runs only after the other two tests
            // pass, so a repeat falls through and is refused as a duplicate below.
            if (pooled.length > 0 && pooled[0].getLong("applier") == applierId && seen.add(item.getSerialNo())) {
                pools.add(pooled[0]);
                reasons.add(null);
                continue;
            }
            DynamicObject pool = BusinessDataServiceHelper.newDynamicObject("er_billingpool");
            CoreBaseBillServiceHelper.fillApplierData(pool, applierId);
            CoreBaseBillServiceHelper.setOrg(pool, reqModel.getDeptId(), reqModel.getCompanyId(), reqModel.getCostCompanyId());
            pool.set("serialno", item.getSerialNo());
            pool.set("bizitem", item.getBizItemId());
            pool.set("invoicefrom", reqModel.getInvoiceFrom());
            pool.set("status", "A");
            // When the cloud does not know the serial, invoice number, type, amount and balance
            // stay unset, and refusal rejects the item.
            if (json != null) {
                pool.set("invoiceno", json.getString("invoiceNo"));
                pool.set("invoicetype", json.getString("invoiceType"));
                pool.set("amount", json.getBigDecimal("totalAmount"));
                pool.set("balance", json.getBigDecimal("totalAmount"));
            }
            // seen.add is false for a serial already handled, so duplicates are refused without
            // running the other checks.
            String reason = seen.add(item.getSerialNo()) ? refusal(json, pooled, reqModel.isComplianceChecked())
                    : "given more than once";
            if (reason != null) {
                refused.add(item.getSerialNo() + ": " + reason);
            }
            pools.add(pool);
            reasons.add(reason);
        }
        // All-or-nothing: one refusal means nothing is saved; otherwise the new pools and any
        // reused pools are saved together.
        if (refused.isEmpty()) {
            SaveServiceHelper.save(pools.toArray(new DynamicObject[0]));
        }
        InvoiceToPoolResultDTO result = new InvoiceToPoolResultDTO();
        result.setSuccess(refused.isEmpty());
        result.setErrorMsg(refused.isEmpty() ? null : "Invoices refused, nothing pooled: " + String.join("; ", refused));
        result.setPoolList(new ArrayList<>());
        // pools and reasons are filled in step, so index i of both describes the same request
        // item, including refused ones.
        for (int i = 0; i < pools.size(); i++) {
            InvoiceToPoolResultDTO.PoolInfoDTO info = toPoolInfo(pools.get(i));
            info.setSuccess(reasons.get(i) == null);
            info.setErrorMsg(reasons.get(i));
            result.getPoolList().add(info);
        }
        logger.info("transformInvoiceToPool 发票 {} 张, 拒绝 {} 张", pools.size(), refused.size());
        return result;
    }

    /** 入池拒绝原因：发票云未知、已在有余额的账单池、未做合规校验时的严格校验项；可入池时为 null */
    private static String refusal(JSONObject json, DynamicObject[] pooled, boolean complianceChecked) {
        if (json == null) {
            return "not found in the invoice cloud";
        }
        // Reached only for items not reused above, so a balanced pool here belongs to another
        // applier.
        if (pooled.length > 0) {
            return "already pooled with a balance in pool " + pooled[0].getPkValue();
        }
        JSONArray verify = json.getJSONArray("verifyResult");
        // The loop does not run at all when compliance was already checked; otherwise the first
        // item with config "0" decides the message.
        for (int i = 0; !complianceChecked && verify != null && i < verify.size(); i++) {
            if ("0".equals(verify.getJSONObject(i).getString("config"))) {
                return "blocked by strict rule " + verify.getJSONObject(i).getString("name") + ": " + verify.getJSONObject(i).getString("msg");
            }
        }
        return null;
    }

    /** 当前用户的账单池，可按流水号、状态过滤 */
    public List<InvoiceToPoolResultDTO.PoolInfoDTO> queryBillingPools(PoolQueryReqModel reqModel) {
        // A null request returns all of the caller's pools; a blank status adds no status filter.
        QFilter filter = callerPools(reqModel == null ? null : reqModel.getSerialNos());
        if (reqModel != null && StringUtils.isNotBlank(reqModel.getStatus())) {
            filter.and(new QFilter("status", "=", reqModel.getStatus()));
        }
        return Arrays.stream(BusinessDataServiceHelper.load("er_billingpool", new QFilter[]{filter}))
                .map(InvoiceOpenApiService::toPoolInfo).collect(Collectors.toList());
    }

    /** 当前用户有余额且未定业务事项的账单池，附发票类型可映射的候选业务事项 */
    public List<BillingPoolClarifyResultDTO> queryBillingPoolsForClarify(BillingPoolClarifyQueryReqModel reqModel) {
        QFilter filter = callerPools(reqModel == null ? null : reqModel.getSerialNos())
                .and(new QFilter("balance", ">", 0)).and(new QFilter("bizitem", "=", null));
        List<BillingPoolClarifyResultDTO> results = new ArrayList<>();
        for (DynamicObject pool : BusinessDataServiceHelper.load("er_billingpool", new QFilter[]{filter})) {
            BillingPoolClarifyResultDTO dto = new BillingPoolClarifyResultDTO();
            dto.setPoolId((Long) pool.getPkValue());
            dto.setSerialNo(pool.getString("serialno"));
            dto.setInvoiceType(pool.getString("invoicetype"));
            dto.setAmount(pool.getBigDecimal("amount"));
            // Candidates use the pool's own cost company, not one from the request.
            dto.setCandidates(mapBizItems(dto.getInvoiceType(), pool.getLong("costcompany")).stream()
                    .map(InvoiceOpenApiService::toBizItem).collect(Collectors.toList()));
            results.add(dto);
        }
        return results;
    }

    /** 设置账单池业务事项：账单池须为当前用户的且未被单据使用，业务事项须存在 */
    public BillingPoolUpdateBizItemResultDTO updateBillingPoolBizItem(BillingPoolUpdateBizItemReqModel reqModel) {
        DynamicObject pool = BusinessDataServiceHelper.loadSingle(reqModel.getPoolId(), "er_billingpool");
        String message = null;
        // Checks run in order, so the message names the first failing rule: ownership, then use by
        // a bill, then the business item's existence. The null test comes first so getLong is
        // never called on a missing pool.
        if (pool == null || pool.getLong("applier") != RequestContext.get().getCurrUserId()) {
            message = "Pool " + reqModel.getPoolId() + " does not exist or is not yours";
        } else if (pool.get("billid") != null) {
            message = "Pool " + reqModel.getPoolId() + " is used by bill " + pool.get("billid");
        } else if (BusinessDataServiceHelper.loadSingle(reqModel.getBizItemId(), "er_bizitem") == null) {
            message = "Business item " + reqModel.getBizItemId() + " does not exist";
        } else {
            pool.set("bizitem", reqModel.getBizItemId());
            // Nothing is saved unless all three checks pass.
            SaveServiceHelper.save(new DynamicObject[]{pool});
        }
        BillingPoolUpdateBizItemResultDTO result = new BillingPoolUpdateBizItemResultDTO();
        result.setSuccess(message == null);
        result.setMessage(message);
        return result;
    }

    /** 发票映射到的差旅类业务事项，去重 */
    public List<BizItemDTO> mappingTripItems(TripBizItemQueryModel query) {
        // Keyed by business-item primary key in first-seen order, so an item mapped from several
        // invoices appears once.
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
            // One load per number; when several items share a number, the first loaded one
            // supplies the special type.
            DynamicObject[] items = BusinessDataServiceHelper.load("er_bizitem", new QFilter[]{new QFilter("number", "=", number)});
            BizItemSpecialTypeResultDTO dto = new BizItemSpecialTypeResultDTO();
            dto.setBizItemNumber(number);
            dto.setSpecialBill(items.length == 0 ? null : items[0].getString("specialbill"));
            results.add(dto);
        }
        return results;
    }

    /** 账单池审核：可操作且暂存（A）的账单池改为已审核（C），逐个返回结果 */
    public List<BillingPoolAuditResultDTO> auditBillingPoolsWithResult(BillingPoolAuditReqModel reqModel) {
        // An empty or missing id list throws instead of returning an empty result.
        if (reqModel == null || reqModel.getPoolIds() == null || reqModel.getPoolIds().isEmpty()) {
            throw new KDBizException("poolIds is required");
        }
        List<BillingPoolAuditResultDTO> results = new ArrayList<>();
        for (Long poolId : reqModel.getPoolIds()) {
            BillingPoolAuditResultDTO dto = new BillingPoolAuditResultDTO();
            dto.setPoolId(poolId);
            DynamicObject pool = BusinessDataServiceHelper.loadSingle(poolId, "er_billingpool");
            // Missing pools and pools the caller may not operate get the same message.
            if (pool == null || !ErPermissionServiceHelper.checkOperateAuth("er_billingpool", poolId)) {
                dto.setMessage("Pool " + poolId + " does not exist or may not be operated");
            } else if (!"A".equals(pool.getString("status"))) {
                dto.setMessage("Pool " + poolId + " is in status " + pool.getString("status") + ", only A can be audited");
            } else {
                // Each pool is saved on its own, so earlier pools stay audited if a later one
                // fails.
                pool.set("status", "C");
                SaveServiceHelper.save(new DynamicObject[]{pool});
            }
            // Success is derived from the message: any message set above means this pool failed.
            dto.setSuccess(dto.getMessage() == null);
            results.add(dto);
        }
        return results;
    }

    /** 按流水号从发票云查询发票（costCompanyId 为空时不限公司），未知流水号不返回 */
    public List<InvoiceResultDTO> queryInvoiceJsonBySerialNos(List<String> serialNos, Long costCompanyId) {
        // Serial numbers the cloud does not know are absent from its "invoices" array, so the
        // result can be shorter than the input.
        return cloud("query", costCompanyId, "serialNos", serialNos).getJSONArray("invoices").stream()
                .map(o -> invoice((JSONObject) o)).collect(Collectors.toList());
    }

    /** 发票类型可映射的业务事项：已启用、发票类型列表包含该类型、费用项目不限公司或属于费用承担公司 */
    private static List<DynamicObject> mapBizItems(String invoiceType, Long costCompanyId) {
        QFilter filter = new QFilter("enable", "=", true)
                .and(new QFilter("expenseitem.company", "in", Arrays.asList(null, costCompanyId)));
        return Arrays.stream(BusinessDataServiceHelper.load("er_bizitem", new QFilter[]{filter}))
                .filter(item -> ((List<?>) item.get("invoicetypes")).contains(invoiceType)).collect(Collectors.toList());
    }

    private static QFilter callerPools(List<String> serialNos) {
        QFilter filter = new QFilter("applier.id", "=", RequestContext.get().getCurrUserId());
        // A null or empty list means no serial filter, so every pool of the current user matches.
        return serialNos == null || serialNos.isEmpty() ? filter : filter.and(new QFilter("serialno", "in", serialNos));
    }

    private static InvoiceToPoolResultDTO.PoolInfoDTO toPoolInfo(DynamicObject pool) {
        InvoiceToPoolResultDTO.PoolInfoDTO info = new InvoiceToPoolResultDTO.PoolInfoDTO();
        info.setPoolId((Long) pool.getPkValue());
        info.setSerialNo(pool.getString("serialno"));
        // Always starts as successful; transformInvoiceToPool overwrites success and message per
        // item.
        info.setSuccess(true);
        info.setInvoiceType(pool.getString("invoicetype"));
        info.setAmount(pool.getBigDecimal("amount"));
        info.setOriBalanceAmount(pool.getBigDecimal("balance"));
        info.setBizItemId(ErCommonUtils.getPk(pool.get("bizitem")));
        return info;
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
        // The operation name is appended as a path segment, so "check" posts to the configured
        // invoicecloud.url followed by "/check".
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
        // Status is true only for the result "ok"; "unreachable" and any other value give false.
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
        // With a bill id, the bill is loaded by id and entity id, and only non-empty serialno
        // values of its expense rows are used; the query's own serial list is then ignored.
        return BusinessDataServiceHelper.loadSingle(query.getBillId(), query.getEntityId()).getDynamicObjectCollection("expenseentry")
                .stream().map(row -> row.getString("serialno")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }
}
