/*
 * Sends invoice files to an external recognition service found under the "ocr.url" setting, and
 * binds recognized or directly supplied files to bills. recognizeAttachments posts a task and
 * returns its id, and queryClassifyResult fetches the per-file results of a task.
 * bindAttachmentsToBills queries each listed task again so it can check that every linked
 * attachment belongs to one of them before binding. Both binding methods go through bind, which
 * turns a KDBizException into a failed result entry, so one bad link does not stop the rest of the
 * batch.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.service.dto.AttachmentBindingDTO;
import kd.fi.er.business.ai.service.dto.AttachmentBindingLinkDTO;
import kd.fi.er.business.ai.service.dto.AttachmentBindingResultDTO;
import kd.fi.er.business.ai.service.dto.AttachmentDirectBindingDTO;
import kd.fi.er.business.ai.service.dto.AttachmentDirectBindingLinkDTO;
import kd.fi.er.business.ai.service.dto.BaseAttachmentOcrDto;
import kd.fi.er.business.ai.service.dto.InvoiceFileModel;
import kd.fi.er.business.servicehelper.BillAttachmentHelper;
import kd.fi.er.business.utils.ErHttpClient;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/** 附件 OCR 识别与绑定 OpenAPI 服务 */
public class AttachmentOcrOpenApiService implements Serializable {

    private static final Log logger = LogFactory.getLog(AttachmentOcrOpenApiService.class);

    /** 提交附件识别任务，返回任务ID */
    public String recognizeAttachments(List<InvoiceFileModel> fileList) {
        // The check comes before any HTTP call, so no empty task is created on the service.
        if (fileList == null || fileList.isEmpty()) {
            throw new KDBizException("fileList cannot be empty");
        }
        String taskId = ErHttpClient.postJson(ErStdConfig.get("ocr.url") + "/task",
                Collections.singletonMap("files", fileList)).getString("taskId");
        logger.info("OCR task {} created for {} files", taskId, fileList.size());
        return taskId;
    }

    /** 查询识别任务中各附件的分类结果 */
    public List<BaseAttachmentOcrDto> queryClassifyResult(String taskId) {
        // A response whose success flag is false or missing raises its message as a
        // KDBizException; getBooleanValue treats a missing key as false.
        JSONObject result = ErHttpClient.postJson(ErStdConfig.get("ocr.url") + "/result",
                Collections.singletonMap("taskId", taskId));
        if (!result.getBooleanValue("success")) {
            throw new KDBizException(result.getString("message"));
        }
        return result.getJSONArray("files").toJavaList(BaseAttachmentOcrDto.class);
    }

    /** 把识别任务中的附件绑定到单据，附件须属于所给任务 */
    public List<AttachmentBindingResultDTO> bindAttachmentsToBills(AttachmentBindingDTO request) {
        // Maps attachment id to file across all tasks; when one id appears in two tasks, the later
        // task's entry wins. A failing task query aborts the whole batch with an exception before
        // anything is bound.
        Map<String, BaseAttachmentOcrDto> files = new HashMap<>();
        for (String taskId : request.getTaskIds()) {
            for (BaseAttachmentOcrDto file : queryClassifyResult(taskId)) {
                files.put(file.getAttachmentId(), file);
            }
        }
        List<AttachmentBindingResultDTO> results = new ArrayList<>();
        // There is one result per link, in link order. A link whose attachment is in none of the
        // given tasks gets a failed entry, and the binder is not called for it.
        for (AttachmentBindingLinkDTO link : request.getLinks()) {
            BaseAttachmentOcrDto file = files.get(link.getAttachmentId());
            results.add(file == null
                    ? result(link.getAttachmentId(), link.getEntityId(), link.getBillId(), false,
                            "attachment " + link.getAttachmentId() + " is not in the given tasks")
                    : bind(link.getAttachmentId(), link.getEntityId(), link.getBillId(), file.getFileName(), file.getFileUrl()));
        }
        return results;
    }

    /** 把文件直接绑定到单据，未给文件名时取地址中的文件名 */
    public List<AttachmentBindingResultDTO> directBindAttachmentsToBills(AttachmentDirectBindingDTO request) {
        List<AttachmentBindingResultDTO> results = new ArrayList<>();
        for (AttachmentDirectBindingLinkDTO link : request.getLinks()) {
            // A link with a blank file name takes the name that ErHttpClient.fileName derives from
            // its URL.
            String name = StringUtils.isNotBlank(link.getFileName()) ? link.getFileName()
                    : ErHttpClient.fileName(link.getFileUrl());
            results.add(bind(null, link.getEntityId(), link.getBillId(), name, link.getFileUrl()));
        }
        return results;
    }

    /**
     * attachmentId is null for direct binding; the result then carries the id returned by
     * BillAttachmentHelper.bind as text, so 1024 becomes "1024", while a failed direct binding
     * reports a null id. Only KDBizException is caught; other exceptions reach the caller.
     */
    private static AttachmentBindingResultDTO bind(String attachmentId, String entityId, Long billId, String name, String url) {
        try {
            Long id = BillAttachmentHelper.bind(entityId, billId, name, url);
            return result(attachmentId == null ? String.valueOf(id) : attachmentId, entityId, billId, true, null);
        } catch (KDBizException e) {
            return result(attachmentId, entityId, billId, false, e.getMessage());
        }
    }

    private static AttachmentBindingResultDTO result(String attachmentId, String entityId, Long billId,
                                                     boolean success, String message) {
        AttachmentBindingResultDTO result = new AttachmentBindingResultDTO();
        result.setAttachmentId(attachmentId);
        result.setEntityId(entityId);
        result.setBillId(billId);
        result.setSuccess(success);
        result.setMessage(message);
        return result;
    }
}
