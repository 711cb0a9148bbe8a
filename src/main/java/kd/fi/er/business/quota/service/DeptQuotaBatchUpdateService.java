/*
 * Creates or updates department quotas in er_quota, one request at a time. batchUpdate copies each
 * request's department, expense item and year into a result, hands the checks and the save to
 * update, and turns the returned error string into success and message. update checks that the
 * department and the expense item exist and that the amount is present and not negative. It then
 * reuses the first matching quota row or builds a new one. A row is not saved when its new total
 * is below the quota's used amount.
 */
package kd.fi.er.business.quota.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.quota.dto.DeptQuotaBatchUpdateReq;
import kd.fi.er.business.quota.dto.DeptQuotaBatchUpdateResult;

/** 部门额度批量更新服务 */
public class DeptQuotaBatchUpdateService implements Serializable {

    private static final Log logger = LogFactory.getLog(DeptQuotaBatchUpdateService.class);

    /**
     * 按部门、费用项目、年度新增或更新部门额度；逐行校验，失败行不影响其它行
     *
     * @param requests 更新请求，为空时返回空列表
     */
    public List<DeptQuotaBatchUpdateResult> batchUpdate(List<DeptQuotaBatchUpdateReq> requests) {
        List<DeptQuotaBatchUpdateResult> results = new ArrayList<>();
        int failed = 0;
        // A null list is treated as empty, so the result is an empty list and the log shows size
        // 0.
        for (DeptQuotaBatchUpdateReq req : requests == null ? new ArrayList<DeptQuotaBatchUpdateReq>() : requests) {
            DeptQuotaBatchUpdateResult result = new DeptQuotaBatchUpdateResult();
            result.setDeptId(req.getDeptId());
            result.setExpenseItemId(req.getExpenseItemId());
            result.setYear(req.getYear());
            String error = update(req, result);
            result.setSuccess(error == null);
            result.setMessage(error == null ? "success" : error);
            // failed counts only the rows whose update returned a message, and it is used only for
            // the log line.
            failed += error == null ? 0 : 1;
            results.add(result);
        }
        logger.info("batchUpdate dept quota, size:{}, failed:{}", results.size(), failed);
        return results;
    }

    /** 保存一行，返回失败原因；成功时回填 quotaId 并返回 null */
    private static String update(DeptQuotaBatchUpdateReq req, DeptQuotaBatchUpdateResult result) {
        if (BusinessDataServiceHelper.loadSingle(req.getDeptId(), "bos_adminorg") == null) {
            return "部门不存在：" + req.getDeptId();
        }
        if (BusinessDataServiceHelper.loadSingle(req.getExpenseItemId(), "er_expenseitemedit") == null) {
            return "费用项目不存在：" + req.getExpenseItemId();
        }
        // Zero passes, because only a negative signum is rejected.
        if (req.getAmount() == null || req.getAmount().signum() < 0) {
            return "额度不能为空或小于0";
        }
        DynamicObject[] found = BusinessDataServiceHelper.load("er_quota", new QFilter[]{
                new QFilter("ownertype", "=", "dept").and(new QFilter("owner", "=", req.getDeptId()))
                        .and(new QFilter("expenseitem.id", "=", req.getExpenseItemId()))
                        .and(new QFilter("year", "=", req.getYear()))});
        // When several rows share the same owner, item and year, only the first one is updated.
        DynamicObject quota = found.length > 0 ? found[0] : BusinessDataServiceHelper.newDynamicObject("er_quota");
        // Example: used 600 with amount 500 returns the message ending in 600, while amount 600
        // passes.
        if (req.getAmount().compareTo(quota.getBigDecimal("used")) < 0) {
            return "额度不能小于已用额度：" + quota.getBigDecimal("used");
        }
        quota.set("ownertype", "dept");
        quota.set("owner", req.getDeptId());
        quota.set("expenseitem", req.getExpenseItemId());
        quota.set("year", req.getYear());
        quota.set("total", req.getAmount());
        SaveServiceHelper.save(new DynamicObject[]{quota});
        result.setQuotaId((Long) quota.getPkValue());
        return null;
    }
}
