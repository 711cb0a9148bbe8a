/*
 * Collects the reason each file address was not bound. An empty map means every file was bound,
 * and the summary lists entries in insertion order.
 */
package kd.fi.er.business.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** 附件绑定结果：未绑定的文件地址及原因 */
public class AttachmentBindResult {

    final Map<String, String> failures = new LinkedHashMap<>();

    public boolean isComplete() {
        return failures.isEmpty();
    }

    /** 逐个列出未绑定的文件地址及原因 */
    public String buildErrorSummary() {
        return "Attachments not bound: " + failures.entrySet().stream()
                .map(e -> e.getKey() + " (" + e.getValue() + ")").collect(Collectors.joining("; "));
    }
}
