/*
 * Tests attachment OCR: files are uploaded through FileServiceHelper, sent to
 * recognizeAttachments, which returns a task id, and queryClassifyResultApi then returns one typed
 * result per file, in upload order. Binding then ties recognized attachments to bill 50001 of
 * er_dailyapplybill, only when they belong to a given task, while direct binding takes a file URL
 * with no task. The bos_attachment rows for that bill show what was bound.
 */
package kd.fi.er.webapi.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceHelper;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.TestSupport;
import kd.fi.er.business.ai.service.dto.AttachmentBindingDTO;
import kd.fi.er.business.ai.service.dto.AttachmentBindingLinkDTO;
import kd.fi.er.business.ai.service.dto.AttachmentBindingResultDTO;
import kd.fi.er.business.ai.service.dto.AttachmentDirectBindingDTO;
import kd.fi.er.business.ai.service.dto.AttachmentDirectBindingLinkDTO;
import kd.fi.er.business.ai.service.dto.BaseAttachmentOcrDto;
import kd.fi.er.business.ai.service.dto.InvoiceFileModel;

class AttachmentOcrOpenApiControllerTest {
    private final AttachmentOcrOpenApiController controller = new AttachmentOcrOpenApiController();

    @BeforeEach
    void setUp() throws Exception {
        // TestSupport.server() is called before signIn in every test.
        TestSupport.server();
        TestSupport.signIn(2002);
    }

    /**
     * Stores the content in the file service and keeps only its returned URL, so the controller
     * has to fetch the bytes itself.
     */
    private static InvoiceFileModel file(String name, String content) {
        InvoiceFileModel file = new InvoiceFileModel();
        file.setFileName(name);
        file.setFileUrl(FileServiceHelper.upload(name, content.getBytes(StandardCharsets.UTF_8)));
        return file;
    }

    private String recognize(InvoiceFileModel... files) {
        return controller.recognizeAttachments(Arrays.asList(files)).getData();
    }

    private static AttachmentBindingLinkDTO link(String attachmentId) {
        AttachmentBindingLinkDTO link = new AttachmentBindingLinkDTO();
        link.setAttachmentId(attachmentId);
        link.setEntityId("er_dailyapplybill");
        link.setBillId(50001L);
        return link;
    }

    private static DynamicObject[] attachments() {
        return BusinessDataServiceHelper.load("bos_attachment", new QFilter[]{new QFilter("billid", "=", 50001L)});
    }

    /**
     * An empty file list gives a result whose status is false, not an empty task.
     */
    @Test
    void recognizeRefusesEmptyList() {
        assertFalse(controller.recognizeAttachments(Collections.emptyList()).isStatus());
    }

    /**
     * JSON content with invoiceType becomes "invoice" with its fields exposed (invoiceNo N1), the
     * itinerary text becomes "itinerary", and the plain note becomes "other"; results keep the
     * upload order.
     */
    @Test
    void classifiesInvoiceItineraryAndOther() {
        String taskId = recognize(file("inv.json", "{\"invoiceType\":\"vat_normal\",\"invoiceNo\":\"N1\",\"totalAmount\":88}"),
                file("trip.txt", "航空运输电子客票行程单"), file("note.txt", "会议纪要"));
        List<BaseAttachmentOcrDto> list = controller.queryClassifyResultApi(taskId).getData();
        assertEquals(Arrays.asList("invoice", "itinerary", "other"), Arrays.asList(list.get(0).getType(),
                list.get(1).getType(), list.get(2).getType()));
        assertEquals("N1", list.get(0).getData().get("invoiceNo"));
    }

    /**
     * The request names only the first task, so the attachment from the second task fails while
     * the first binds; exactly one attachment row, a.txt, is stored, so a refused link writes
     * nothing.
     */
    @Test
    void bindAttachmentsRefusesAttachmentOfOtherTask() {
        String taskId = recognize(file("a.txt", "a"));
        String mine = controller.queryClassifyResultApi(taskId).getData().get(0).getAttachmentId();
        String other = controller.queryClassifyResultApi(recognize(file("b.txt", "b"))).getData().get(0).getAttachmentId();
        AttachmentBindingDTO request = new AttachmentBindingDTO();
        request.setTaskIds(Collections.singletonList(taskId));
        request.setLinks(Arrays.asList(link(mine), link(other)));
        List<AttachmentBindingResultDTO> results = controller.bindAttachments(request).getData();
        assertTrue(results.get(0).getSuccess());
        assertFalse(results.get(1).getSuccess());
        assertEquals("a.txt", attachments()[0].getString("name"));
        assertEquals(1, attachments().length);
    }

    /**
     * The stored name is taken from the URL and keeps its space and non-ASCII characters
     * unchanged.
     */
    @Test
    void directBindTakesNameFromUrl() {
        AttachmentDirectBindingLinkDTO link = new AttachmentDirectBindingLinkDTO();
        link.setFileUrl(file("发票 1.pdf", "x").getFileUrl());
        link.setEntityId("er_dailyapplybill");
        link.setBillId(50001L);
        AttachmentDirectBindingDTO request = new AttachmentDirectBindingDTO();
        request.setLinks(Collections.singletonList(link));
        CustomApiResult<List<AttachmentBindingResultDTO>> result = controller.directBindAttachments(request);
        assertTrue(result.getData().get(0).getSuccess());
        assertEquals("发票 1.pdf", attachments()[0].getString("name"));
    }
}
