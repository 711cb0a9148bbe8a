// Stand-in for the host platform's open API error codes (the platform cannot be had here).
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
    HTTP_BAD_REQUEST("400"), HTTP_FORBIDDEN("403"), HTTP_NOT_FOUND("404"), HTTP_INTERNAL_ERROR("500");

    private final String statusCode;

    ApiErrorCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
