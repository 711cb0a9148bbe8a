/*
 * One invoice file, given by its file name and its URL.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 发票文件 */
@Data
public class InvoiceFileModel {
    private String fileName;
    private String fileUrl;
}
