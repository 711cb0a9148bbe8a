package kd.fi.er.webapi.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceHelper;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.TestSupport;
import kd.fi.er.business.ai.service.classify.ClassifyPrepareRequest;
import kd.fi.er.business.ai.service.dto.BillInvoiceModel;
import kd.fi.er.business.ai.service.dto.BillInvoiceQueryModel;
import kd.fi.er.business.ai.service.dto.InvoiceCheckResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceFileModel;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemQueryModel;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResponse;
import kd.fi.er.business.ai.service.dto.InvoiceResultDTO;
import kd.fi.er.business.ai.service.dto.TripBizItemQueryModel;
import kd.fi.er.business.ai.service.dto.UploadRecognizeAndClassifyRequest;
import kd.fi.er.business.ai.service.dto.UploadRecognizeResponse;

class InvoiceOpenApiControllerTest {
    private final InvoiceOpenApiController controller = new InvoiceOpenApiController();

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.server();
        TestSupport.signIn(2002);
    }

    /** null: a URL that cannot be fetched */
    private static BillInvoiceModel files(String... contents) {
        BillInvoiceModel model = new BillInvoiceModel();
        model.setCostCompanyId(1001L);
        model.setFileList(new ArrayList<>());
        for (String content : contents) {
            InvoiceFileModel file = new InvoiceFileModel();
            file.setFileName("f.json");
            file.setFileUrl(content == null ? "http://localhost:1/none.json"
                    : FileServiceHelper.upload("f.json", content.getBytes(StandardCharsets.UTF_8)));
            model.getFileList().add(file);
        }
        return model;
    }

    private static String invoice(String type, String no) {
        return "{\"invoiceType\":\"" + type + "\",\"invoiceCode\":\"0310\",\"invoiceNo\":\"" + no + "\",\"totalAmount\":212}";
    }

    private static <T> T query(Class<T> type, String... serialNos) {
        JSONObject q = new JSONObject();
        q.put("serialNos", Arrays.asList(serialNos));
        q.put("costCompanyId", 1001L);
        return q.toJavaObject(type);
    }

    @Test
    void uploadAndRecognizeFlagsRepeatOnSecondCollection() {
        UploadRecognizeResponse first = controller.uploadRecognize(files(invoice("vat_normal", "U1"), "会议纪要", "\u0000", null)).getData();
        assertEquals(1, first.getInvoiceList().size());
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(first.getAttachmentList().stream().map(a -> a.isStatus()).toArray()));
        assertEquals(1, first.getUploadFailedList().size());
        JSONObject json = first.getInvoiceList().get(0).getInvoiceJson();
        assertTrue(json.getJSONArray("verifyResult").isEmpty());
        JSONObject again = controller.uploadRecognize(files(invoice("vat_normal", "U1"))).getData().getInvoiceList().get(0).getInvoiceJson();
        assertEquals(json.getString("serialNo"), again.getString("serialNo"));
        assertEquals("repeat", again.getJSONArray("verifyResult").getJSONObject(0).getString("key"));
        assertEquals("0", again.getJSONArray("verifyResult").getJSONObject(0).getString("config"));
    }

    @Test
    void recognizeStoresNothing() {
        InvoiceRecognizeResponse response = controller.invoiceRecognize(
                files("[" + invoice("taxi", "R1") + "," + invoice("toll", "R2") + "]", null)).getData();
        assertEquals(2, response.getInvoices().size());
        assertNull(response.getInvoices().get(0).get("serialNo"));
        assertEquals(1, response.getFailedFiles().size());
    }

    @Test
    void queryReadsSerialNosOfBillRows() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("er_dailyreimbursebill");
        bill.set("expenseentry", Collections.singletonList(Collections.singletonMap("serialno", "FP00000003")));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        BillInvoiceQueryModel q = new BillInvoiceQueryModel();
        q.setBillId((Long) bill.getPkValue());
        q.setEntityId("er_dailyreimbursebill");
        List<InvoiceResultDTO> invoices = (List<InvoiceResultDTO>) controller.invoiceQuery(q).getData();
        assertEquals("taxi", invoices.get(0).getInvoiceJson().getString("invoiceType"));
    }

    @Test
    void checkFailsVoidAndUnknownInvoices() {
        List<InvoiceCheckResultDTO> rows = controller.invoiceCheck(Collections.singletonList(
                query(BillInvoiceQueryModel.class, "FP00000001", "FP00000006", "FP09999999"))).getData();
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(rows.get(0).getConsistent(),
                rows.get(1).getConsistent(), rows.get(2).getConsistent()));
        assertEquals("Invoice FP00000006 is void", rows.get(1).getMessage());
    }

    @Test
    void mappingItemsNamesUnknownSerialNo() {
        CustomApiResult<List<InvoiceMappingItemResultDTO>> result = controller.queryMappingItems(
                query(InvoiceMappingItemQueryModel.class, "FP00000004", "FP09999999"));
        assertEquals(1, result.getData().size());
        assertEquals(Arrays.asList(20003L, 20004L), Arrays.asList(result.getData().get(0).getBizItems().stream().map(b -> b.getBizItemId()).toArray()));
        assertEquals("Invoices not found in the invoice cloud: FP09999999", result.getMessage());
    }

    @Test
    void mappingTripItemsGivesEachTripItemOnce() {
        assertEquals(Collections.singletonList(20001L), Arrays.asList(controller.mappingTripItems(query(TripBizItemQueryModel.class,
                "FP00000001", "FP00000002", "FP00000004")).getData().stream().map(b -> b.getBizItemId()).toArray()));
    }

    @Test
    void specialTypesOfNumbers() {
        assertEquals(Arrays.asList("trip", "loan", null), Arrays.asList(controller.queryBizItemSpecialTypes(
                Arrays.asList("BZ001", "BZ005", "NONE")).getData().stream().map(r -> r.getSpecialBill()).toArray()));
    }

    @Test
    void classifyPrepareLetsExpenseHintChooseBetweenCandidates() {
        ClassifyPrepareRequest request = new ClassifyPrepareRequest();
        request.setSerialNos(Arrays.asList("FP00000001", "FP00000004", "FP00000003"));
        request.setCostCompanyId("1001");
        request.setExpenseHint("客户业务招待晚餐");
        Map<String, Object> data = controller.classifyPrepare(request).getData();
        List<Map<String, Object>> groups = (List<Map<String, Object>>) data.get("groups");
        assertEquals(Arrays.asList(20001L, 20003L), Arrays.asList(groups.get(0).get("bizItemId"), groups.get(1).get("bizItemId")));
        List<Map<String, Object>> clarify = (List<Map<String, Object>>) data.get("needClarify");
        assertEquals("FP00000003", clarify.get(0).get("serialNo"));
    }

    @Test
    void uploadRecognizeAndClassifyGroupsUploadedInvoice() {
        UploadRecognizeAndClassifyRequest request = new UploadRecognizeAndClassifyRequest();
        request.setBillInvoice(files(invoice("flight", "C1")));
        Map<String, Object> classify = controller.uploadRecognizeAndClassify(request).getData().getClassifyResult();
        assertEquals(20001L, ((List<Map<String, Object>>) classify.get("groups")).get(0).get("bizItemId"));
    }
}
