/*
 * Exposes Outlook mailbox operations as Open API POST endpoints: searching and reading mail,
 * reading mail bodies, collecting and recognizing invoices from mail, pulling files by URL into
 * the file server, and driving the OAuth2 device-code flow. Each endpoint checks its inputs,
 * delegates to one shared OutlookMailOpenApiService, and fills a CustomApiResult with code "0000"
 * and status true on success or "9999" and status false on any failure. The /authComplete endpoint
 * needs the device code obtained through /auth. Exception text reaches callers only through
 * safeErrorMsg.
 */
package kd.fi.er.webapi.invoice;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.OutlookMailOpenApiService;
import kd.fi.er.business.ai.service.dto.OutlookAuthCompleteModel;
import kd.fi.er.business.ai.service.dto.OutlookDownloadModel;
import kd.fi.er.business.ai.service.dto.OutlookFileDownloadModel;
import kd.fi.er.business.ai.service.dto.OutlookFileUploadModel;
import kd.fi.er.business.ai.service.dto.OutlookMailReadModel;
import kd.fi.er.business.ai.service.dto.OutlookMailSearchModel;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

/**
 * Open API controller for Outlook mailbox operations.
 */
@ApiController(value = "fi-er", desc = "fi-er")
@ApiMapping("/outlook")
public class OutlookOpenApiController implements Serializable {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(OutlookOpenApiController.class);

    /**
     * One service instance shared by every endpoint of this controller; each Outlook call goes
     * through it.
     */
    private final OutlookMailOpenApiService outlookService = new OutlookMailOpenApiService();

    /**
     * Decides what exception text a caller may see: messages of IllegalArgumentException and
     * KDBizException, including their subclasses, are returned as is, while any other exception,
     * such as a NullPointerException, yields a fixed generic message and its details stay in the
     * server log written by the catching endpoint.
     */
    private static String safeErrorMsg(Exception e) {
        if (e instanceof IllegalArgumentException || e instanceof KDBizException) {
            return e.getMessage();
        }
        return "Internal server error, please check server logs";
    }

    /**
     * Search mail
     */
    @ApiPostMapping(value = "/searchMail", desc = "Search Outlook unread mail")
    public CustomApiResult<@ApiResponseBody("search result") List<Map<String, Object>>> searchMail(
            @ApiParam(value = "search params", required = true) OutlookMailSearchModel model) {
        // The result is filled through setters rather than the static success and fail helpers, so
        // the error code string and status flag are set explicitly on every path.
        CustomApiResult<List<Map<String, Object>>> result = new CustomApiResult<>();
        try {
            // A null model, null keyword or empty keyword ends the call before the service is
            // touched; a keyword made only of spaces is not empty and passes.
            if (model == null || model.getKeyword() == null || model.getKeyword().isEmpty()) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("keyword is required");
                return result;
            }

            // scanCount is forwarded without any range check here.
            logger.info("Search Outlook mail: keyword={}, scanCount={}", model.getKeyword(), model.getScanCount());
            List<Map<String, Object>> data = outlookService.searchMails(
                    model.getKeyword(),
                    model.getScanCount());
            result.setData(data);
            // Success uses code "0000"; every failure in this controller, whether validation or
            // exception, uses "9999", so callers tell causes apart only by the message.
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            // The full stack trace goes only to the server log; the caller gets the filtered
            // message set below.
            logger.error("Search Outlook mail failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        // Reached after success and after a caught exception alike, so this endpoint returns a
        // result instead of throwing.
        return result;
    }

    /**
     * Read mail
     */
    @ApiPostMapping(value = "/readMails", desc = "Read recent Outlook mails")
    public CustomApiResult<@ApiResponseBody("mail list") List<Map<String, Object>>> readMails(
            @ApiParam(value = "read params", required = true) OutlookMailReadModel model) {
        CustomApiResult<List<Map<String, Object>>> result = new CustomApiResult<>();
        try {
            // With no request body the count defaults to 10; a supplied model's count is forwarded
            // as is, with no range check here.
            int count = model != null ? model.getCount() : 10;
            logger.info("Read Outlook mail: count={}", count);
            List<Map<String, Object>> data = outlookService.readMails(count);
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Read Outlook mail failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }

    /**
     * Read mail content
     */
    @ApiPostMapping(value = "/readMailContent", desc = "Read Outlook mail body content")
    public CustomApiResult<@ApiResponseBody("mail content") List<Map<String, Object>>> readMailContent(
            @ApiParam(value = "search params", required = true) OutlookMailSearchModel model) {
        CustomApiResult<List<Map<String, Object>>> result = new CustomApiResult<>();
        try {
            // Same keyword validation as searchMail, so both endpoints reject the same inputs.
            if (model == null || model.getKeyword() == null || model.getKeyword().isEmpty()) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("keyword is required");
                return result;
            }
            logger.info("Read Outlook mail content: keyword={}, scanCount={}", model.getKeyword(), model.getScanCount());
            List<Map<String, Object>> data = outlookService.readMailContent(
                    model.getKeyword(),
                    model.getScanCount());
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Read Outlook mail content failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }

    /**
     * Collect and recognize invoices from Outlook mails
     */
    @ApiPostMapping(value = "/collectAndRecognize", desc = "Collect and recognize Outlook mail invoices")
    public CustomApiResult<@ApiResponseBody("recognition result") List<Map<String, Object>>> collectAndRecognizeInvoices(
            @ApiParam(value = "collect params", required = true) OutlookDownloadModel model) {
        CustomApiResult<List<Map<String, Object>>> result = new CustomApiResult<>();
        try {
            // The keyword is the only field validated; the company, department and applier ids are
            // forwarded whether set or not, leaving their handling to the service.
            if (model == null || model.getKeyword() == null || model.getKeyword().isEmpty()) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("keyword is required");
                return result;
            }

            logger.info("Collect and recognize Outlook invoices: keyword={}, scanCount={}",
                    model.getKeyword(), model.getScanCount());
            // Arguments are positional, so the cost company id must come before the company id and
            // the cost department id before the department id, in the order the service method
            // takes them.
            List<Map<String, Object>> data = outlookService.collectAndRecognizeInvoices(
                    model.getKeyword(),
                    model.getScanCount(),
                    model.getCostCompanyId(),
                    model.getCompanyId(),
                    model.getCostDeptId(),
                    model.getDeptId(),
                    model.getApplierId());
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Collect and recognize Outlook invoices failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }

    /**
     * Download files by URL and upload to file server
     */
    @ApiPostMapping(value = "/downloadFileByUrl", desc = "Batch download files by URL and upload to file server")
    public CustomApiResult<@ApiResponseBody("upload result") List<Map<String, Object>>> downloadAndUploadFiles(
            @ApiParam(value = "download params", required = true) OutlookFileDownloadModel model) {
        CustomApiResult<List<Map<String, Object>>> result = new CustomApiResult<>();
        try {
            // Here the permission check runs before input validation, so a caller without
            // permission is refused even when urls is empty; the caller is taken from the request
            // context.
            long currUserId = RequestContext.get().getCurrUserId();
            if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", currUserId)) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("no permission to operate this user");
                return result;
            }
            if (model == null || model.getUrls() == null || model.getUrls().isEmpty()) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("urls is required");
                return result;
            }
            // Only the number of URLs is logged, not the URLs themselves.
            logger.info("Batch download and upload files: count={}", model.getUrls().size());
            List<Map<String, Object>> data = outlookService.batchDownloadAndUpload(model.getUrls());
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Batch download and upload failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }

    /**
     * Download files by URL with specified file name and upload to file server
     */
    @ApiPostMapping(value = "/uploadFileByUrl", desc = "Batch download files by URL with specified file name and upload to file server")
    public CustomApiResult<@ApiResponseBody("upload result") List<Map<String, Object>>> uploadFileByUrl(
            @ApiParam(value = "upload params", required = true) OutlookFileUploadModel model) {
        CustomApiResult<List<Map<String, Object>>> result = new CustomApiResult<>();
        try {
            // Unlike downloadAndUploadFiles, inputs are validated before permission, so an empty
            // files list is reported as missing even to a caller without permission.
            if (model == null || model.getFiles() == null || model.getFiles().isEmpty()) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("files is required");
                return result;
            }
            long currUserId = RequestContext.get().getCurrUserId();
            if (!ErPermissionServiceHelper.checkOperateAuth("bos_user", currUserId)) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("no permission to operate this user");
                return result;
            }
            logger.info("Batch upload files by url with name: count={}", model.getFiles().size());
            // The whole files list goes to the service in one call; an exception there fails the
            // entire request with code "9999".
            List<Map<String, Object>> data = outlookService.batchDownloadAndUploadWithName(model.getFiles());
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Batch upload files by url failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }

    /**
     * Outlook OAuth2 auth request
     */
    @ApiPostMapping(value = "/auth", desc = "Outlook OAuth2 device code auth")
    public CustomApiResult<@ApiResponseBody("auth info") Map<String, Object>> outlookAuth() {
        CustomApiResult<Map<String, Object>> result = new CustomApiResult<>();
        try {
            // Takes no input; the map returned by requestDeviceCode is what the caller reads to
            // get the device code that /authComplete requires.
            logger.info("Outlook OAuth2 device code auth request");
            Map<String, Object> data = outlookService.requestDeviceCode();
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Outlook OAuth2 auth request failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }

    /**
     * Complete Outlook OAuth2 auth
     */
    @ApiPostMapping(value = "/authComplete", desc = "Complete Outlook OAuth2 auth")
    public CustomApiResult<@ApiResponseBody("auth result") Map<String, Object>> outlookAuthComplete(
            @ApiParam(value = "auth complete params", required = true) OutlookAuthCompleteModel model) {
        CustomApiResult<Map<String, Object>> result = new CustomApiResult<>();
        try {
            // Without a device code there is nothing to poll, so the message points the caller to
            // /auth.
            if (model == null || model.getDeviceCode() == null || model.getDeviceCode().isEmpty()) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("deviceCode is required, call /auth first");
                return result;
            }
            // Only the interval is logged, keeping the device code out of the log.
            logger.info("Outlook OAuth2 auth complete, interval={}", model.getInterval());
            // The interval from the request is forwarded unchecked; pollForToken decides how to
            // use it.
            Map<String, Object> data = outlookService.pollForToken(model.getDeviceCode(), model.getInterval());
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Outlook OAuth2 auth complete failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }

    /**
     * Refresh Outlook OAuth2 token
     */
    @ApiPostMapping(value = "/refreshToken", desc = "Refresh Outlook OAuth2 token")
    public CustomApiResult<@ApiResponseBody("refresh result") Map<String, Object>> refreshToken() {
        CustomApiResult<Map<String, Object>> result = new CustomApiResult<>();
        try {
            logger.info("Refresh Outlook OAuth2 token");
            // Takes no input, so which token is refreshed is determined entirely inside the
            // service.
            Map<String, Object> data = outlookService.refreshToken();
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Refresh Outlook OAuth2 token failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }

}
