/*
 * Wraps a single recognized invoice as a fastjson JSONObject.
 */
package kd.fi.er.business.ai.service.dto;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

/** 发票 */
@Data
public class InvoiceResultDTO {
    private JSONObject invoiceJson;
}
