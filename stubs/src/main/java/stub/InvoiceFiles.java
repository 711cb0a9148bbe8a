// Shared by the invoice cloud and OCR replacements: reads the invoices a file describes.
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InvoiceFiles {
    /** The fields an invoice file carries. */
    private static final String[] FIELDS = {"invoiceType", "invoiceCode", "invoiceNo", "issueDate", "amount",
            "taxAmount", "totalAmount", "sellerName", "buyerName"};

    private InvoiceFiles() {
    }

    /**
     * The invoices in a file: a JSON object, or a JSON list of objects, with invoiceType, invoiceNo and
     * totalAmount; an empty list for readable text without them; null for anything else (not readable).
     */
    public static List<JSONObject> read(byte[] content) {
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
        if (text.chars().anyMatch(c -> c < 0x20 && c != '\n' && c != '\r' && c != '\t')) {
            return null;
        }
        Object parsed;
        try {
            parsed = JSON.parse(text);
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
        List<JSONObject> invoices = new ArrayList<>();
        for (Object item : parsed instanceof List ? (List<?>) parsed : Collections.singletonList(parsed)) {
            if (item instanceof JSONObject && ((JSONObject) item).containsKey("invoiceType")
                    && ((JSONObject) item).containsKey("invoiceNo") && ((JSONObject) item).containsKey("totalAmount")) {
                JSONObject invoice = new JSONObject(true);
                for (String field : FIELDS) {
                    invoice.put(field, ((JSONObject) item).get(field));
                }
                invoices.add(invoice);
            }
        }
        return invoices;
    }
}
