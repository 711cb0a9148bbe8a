// Stand-in for the host platform's operation result.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private final StringBuilder message = new StringBuilder();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message.toString();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addError(String text) {
        success = false;
        message.append(message.length() == 0 ? "" : "; ").append(text);
    }
}
