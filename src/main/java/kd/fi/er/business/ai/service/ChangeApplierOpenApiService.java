/*
 * Changes the applier of a bill or open page, and lists users who can be chosen as applier.
 * changeApplier checks the new user, reads their applier info through getApplierInfo, then fills
 * the bill or page model. Only a bill loaded by id is saved; a page model is changed in place.
 * getApplierInfo is also called by ExpenseApplyConfigOpenApiService, so its map keys are shared
 * output.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.ai.service.dto.ChangeApplierReqModel;
import kd.fi.er.business.ai.service.dto.SelectableApplierReqModel;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ErBillServiceHelper;

import org.apache.commons.lang3.StringUtils;

/** 变更申请人 OpenAPI 服务 */
public class ChangeApplierOpenApiService {

    /** 把单据（仅暂存）或页面模型的申请人换成启用的新申请人，并按其主职部门带出组织、公司 */
    public Map<String, Object> changeApplier(ChangeApplierReqModel reqModel) {
        Long applierId = reqModel.getNewApplierId();
        // Checks run in order: the user must exist and be enabled, then must have a main
        // department. Each failure returns a result with success false, and nothing is changed.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(applierId, "bos_user");
        if (user == null || !user.getBoolean("enable")) {
            return ErBillServiceHelper.result(false, "新申请人不存在或已禁用: " + applierId);
        }
        Map<String, Object> result = getApplierInfo(applierId);
        if (!Boolean.TRUE.equals(result.get("success"))) {
            return result;
        }
        // A null or 0 bill id selects page mode, using the request's page id.
        boolean byBill = reqModel.getBillId() != null && reqModel.getBillId() != 0;
        // A KDBizException raised while loading, filling or saving comes back as a failed result
        // instead of propagating.
        try {
            DynamicObject bill = byBill ? ErBillServiceHelper.loadForUpdate(reqModel.getFormId(), reqModel.getBillId())
                    : BaseDataOpenApiService.getModel(null, reqModel.getPageId(), null);
            CoreBaseBillServiceHelper.fillApplierData(bill, applierId);
            if (byBill) {
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
        } catch (KDBizException e) {
            return ErBillServiceHelper.result(false, e.getMessage());
        }
        // On success the returned map is the applier info gathered before the change.
        return result;
    }

    /** 单据实体可选的申请人：名称、工号包含给定值的启用用户，可带主职部门和兼职部门 */
    public List<Map<String, Object>> querySelectableAppliers(SelectableApplierReqModel reqModel) {
        EntityType type = EntityMetadataCache.getDataEntityType(reqModel.getEntityId());
        // The entity is only checked to be a bill; it is not used as a user filter.
        if (type == null || !type.isBill()) {
            throw new KDBizException("Not a bill entity: " + reqModel.getEntityId());
        }
        // Name and number conditions are added only when given, each a trimmed like match; with
        // neither, all enabled users are returned.
        QFilter filter = new QFilter("enable", "=", true);
        if (StringUtils.isNotBlank(reqModel.getApplierName())) {
            filter.and(new QFilter("name", "like", "%" + reqModel.getApplierName().trim() + "%"));
        }
        if (StringUtils.isNotBlank(reqModel.getApplierNumber())) {
            filter.and(new QFilter("number", "like", "%" + reqModel.getApplierNumber().trim() + "%"));
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", new QFilter[]{filter})) {
            Map<String, Object> item = BaseDataOpenApiService.toMap(user);
            // The main department is looked up only when requested, and a user without one gets no
            // department keys.
            DynamicObject mainDept = reqModel.isReturnDept()
                    ? CoreBaseBillServiceHelper.getMainDept((Long) user.getPkValue()) : null;
            if (mainDept != null) {
                item.putAll(toDept(mainDept));
            }
            if (reqModel.isReturnPartJobDept()) {
                List<Map<String, Object>> depts = new ArrayList<>();
                // Part-time departments are entryentity rows with ispartjob set. The list is
                // present, possibly empty, whenever requested.
                for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                    if (row.getBoolean("ispartjob")) {
                        depts.add(toDept(row.getDynamicObject("dept")));
                    }
                }
                item.put("partJobDepts", depts);
            }
            result.add(item);
        }
        return result;
    }

    /** 申请人及其主职部门、公司；无任职部门时 success 为 false */
    static Map<String, Object> getApplierInfo(Long userId) {
        // On success the map holds applierId, applierName, deptId, deptName, companyId and
        // companyName, plus what ErBillServiceHelper.result puts in.
        DynamicObject dept = CoreBaseBillServiceHelper.getMainDept(userId);
        if (dept == null) {
            return ErBillServiceHelper.result(false, "用户没有任职部门: " + userId);
        }
        Map<String, Object> result = ErBillServiceHelper.result(true, null);
        result.put("applierId", userId);
        result.put("applierName", BusinessDataServiceHelper.loadSingle(userId, "bos_user").getString("name"));
        result.putAll(toDept(dept));
        DynamicObject company = dept.getDynamicObject("company");
        result.put("companyId", company.getPkValue());
        result.put("companyName", company.getString("name"));
        return result;
    }

    private static Map<String, Object> toDept(DynamicObject dept) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("deptId", dept.getPkValue());
        item.put("deptName", dept.getString("name"));
        return item;
    }
}
