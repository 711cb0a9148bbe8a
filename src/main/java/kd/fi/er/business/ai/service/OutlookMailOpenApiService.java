package kd.fi.er.business.ai.service;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

/** Outlook 邮件 OpenAPI 服务 */
public class OutlookMailOpenApiService implements Serializable {

    public List<Map<String, Object>> searchMails(String keyword, Integer scanCount) {
        throw new KDBizException("not implemented");
    }

    public List<Map<String, Object>> readMails(int count) {
        throw new KDBizException("not implemented");
    }

    public List<Map<String, Object>> readMailContent(String keyword, Integer scanCount) {
        throw new KDBizException("not implemented");
    }

    public List<Map<String, Object>> collectAndRecognizeInvoices(String keyword, Integer scanCount, Long costCompanyId,
                                                                 Long companyId, Long costDeptId, Long deptId,
                                                                 Long applierId) {
        throw new KDBizException("not implemented");
    }

    public List<Map<String, Object>> batchDownloadAndUpload(List<String> urls) {
        throw new KDBizException("not implemented");
    }

    public List<Map<String, Object>> batchDownloadAndUploadWithName(List<Map<String, String>> files) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> requestDeviceCode() {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> pollForToken(String deviceCode, Integer interval) {
        throw new KDBizException("not implemented");
    }

    public Map<String, Object> refreshToken() {
        throw new KDBizException("not implemented");
    }
}
