// Stand-in for the host platform's operation result.
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success = true;
    private final StringBuilder message = new StringBuilder();

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message.toString();
    }

    public void addError(String text) {
        success = false;
        message.append(message.length() == 0 ? "" : "; ").append(text);
    }
}
