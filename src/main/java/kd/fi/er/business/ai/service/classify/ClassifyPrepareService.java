/*
 * Sorts invoices into business item groups for a classify request. prepare passes the serial
 * numbers and cost company to InvoiceOpenApiService to get candidate business items per invoice.
 * It narrows the candidates with the expense hint, then either adds the invoice to a running group
 * for the single remaining item or lists it for clarification. Groups keep the order in which
 * their items first appear.
 */
package kd.fi.er.business.ai.service.classify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.service.InvoiceOpenApiService;
import kd.fi.er.business.ai.service.dto.BizItemDTO;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemQueryModel;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemResultDTO;
import kd.fi.er.business.utils.ErCommonUtils;

/** 发票分类聚合准备服务 */
public class ClassifyPrepareService {

    private static final Log logger = LogFactory.getLog(ClassifyPrepareService.class);

    /**
     * 发票按业务事项分组：唯一候选，或多个候选中仅一个名称出现在 expenseHint 中，即归入该业务事项，其余待澄清
     *
     * @return groups（bizItemId、bizItemName、serialNos、totalAmount）与 needClarify（serialNo、invoiceType、amount、candidates）
     */
    public Map<String, Object> prepare(ClassifyPrepareRequest request) {
        InvoiceMappingItemQueryModel query = new InvoiceMappingItemQueryModel();
        query.setSerialNos(request.getSerialNos());
        // The string id is converted by ErCommonUtils.getPk; the other request ids are not passed
        // to the mapping query.
        query.setCostCompanyId(ErCommonUtils.getPk(request.getCostCompanyId()));
        Map<Long, Map<String, Object>> groups = new LinkedHashMap<>();
        List<Map<String, Object>> needClarify = new ArrayList<>();
        String hint = request.getExpenseHint();
        for (InvoiceMappingItemResultDTO invoice : new InvoiceOpenApiService().queryMappingItems(query).getResultList()) {
            List<BizItemDTO> candidates = invoice.getBizItems();
            // A single candidate is taken as is, and a null hint keeps every candidate. Otherwise
            // only candidates whose name occurs in the hint survive: with "Taxi" and "Hotel" and
            // the hint "Taxi to airport", only Taxi remains. Zero candidates, or several without a
            // hint or with several names in the hint, leave the invoice for clarification.
            List<BizItemDTO> chosen = candidates.size() == 1 || hint == null ? candidates
                    : candidates.stream().filter(c -> hint.contains(c.getName())).collect(Collectors.toList());
            if (chosen.size() == 1) {
                BizItemDTO item = chosen.get(0);
                // Groups are keyed by business item id, and the group's name comes from the first
                // invoice that creates it.
                Map<String, Object> group = groups.computeIfAbsent(item.getBizItemId(), id -> {
                    Map<String, Object> g = new LinkedHashMap<>();
                    g.put("bizItemId", id);
                    g.put("bizItemName", item.getName());
                    g.put("serialNos", new ArrayList<String>());
                    g.put("totalAmount", BigDecimal.ZERO);
                    return g;
                });
                ((List<String>) group.get("serialNos")).add(invoice.getSerialNo());
                // BigDecimal is immutable, so the sum is written back into the map; for example,
                // 100 plus 250.50 stores 350.50.
                group.put("totalAmount", ((BigDecimal) group.get("totalAmount")).add(invoice.getAmount()));
            } else {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("serialNo", invoice.getSerialNo());
                row.put("invoiceType", invoice.getInvoiceType());
                row.put("amount", invoice.getAmount());
                // The full candidate list is returned, not the hint-filtered one, so the caller
                // can offer every option.
                row.put("candidates", candidates);
                needClarify.add(row);
            }
        }
        logger.info("classifyPrepare 分组 {} 个, 待澄清 {} 张", groups.size(), needClarify.size());
        Map<String, Object> result = new HashMap<>(4);
        // Groups are copied into a list in first-seen order.
        result.put("groups", new ArrayList<>(groups.values()));
        result.put("needClarify", needClarify);
        return result;
    }
}
