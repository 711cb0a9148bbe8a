/*
 * Recognition output: invoices as fastjson JSONObjects, and the files that failed as attachment
 * results.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

/** 发票识别结果 */
@Data
public class InvoiceRecognizeResponse {
    private List<JSONObject> invoices;
    private List<AttachmentResultDTO> failedFiles;
}
