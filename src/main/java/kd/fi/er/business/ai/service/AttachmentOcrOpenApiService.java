package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.er.business.ai.service.dto.AttachmentBindingDTO;
import kd.fi.er.business.ai.service.dto.AttachmentBindingResultDTO;
import kd.fi.er.business.ai.service.dto.AttachmentDirectBindingDTO;
import kd.fi.er.business.ai.service.dto.BaseAttachmentOcrDto;
import kd.fi.er.business.ai.service.dto.InvoiceFileModel;

/** 附件 OCR 识别与绑定 OpenAPI 服务 */
public class AttachmentOcrOpenApiService implements Serializable {

    public String recognizeAttachments(List<InvoiceFileModel> fileList) {
        throw new KDBizException("not implemented");
    }

    public List<BaseAttachmentOcrDto> queryClassifyResult(String taskId) {
        throw new KDBizException("not implemented");
    }

    public List<AttachmentBindingResultDTO> bindAttachmentsToBills(AttachmentBindingDTO request) {
        throw new KDBizException("not implemented");
    }

    public List<AttachmentBindingResultDTO> directBindAttachmentsToBills(AttachmentDirectBindingDTO request) {
        throw new KDBizException("not implemented");
    }
}
