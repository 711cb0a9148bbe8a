/*
 * Derives bill header defaults from a user. createNewData looks up the CNY currency and the user's
 * main department, and fillApplierData copies those values into a bill. setOrg lets explicit IDs
 * override them afterwards. getMainDept and getCompanies both read the user's entryentity rows
 * from bos_user.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据头基础信息推导
 */
public class CoreBaseBillServiceHelper {

    /**
     * 按申请人推导新单的组织信息
     *
     * @param applierId 申请人ID
     * @return applier、org（主职部门）、company、costdept、costcompany、currency；无部门时不含组织字段
     */
    public static Map<String, Object> createNewData(Long applierId) {
        Map<String, Object> data = new HashMap<>(8);
        data.put("applier", applierId);
        // Currency is added only when a bd_currency row with number CNY exists, and the first
        // match is used.
        DynamicObject[] currencies = BusinessDataServiceHelper.load("bd_currency",
                new QFilter[]{new QFilter("number", "=", "CNY")});
        if (currencies.length > 0) {
            data.put("currency", currencies[0].getPkValue());
        }
        DynamicObject dept = getMainDept(applierId);
        if (dept != null) {
            // The department object goes into org and costdept while the company goes in as an ID,
            // so each header pair starts out equal.
            Long companyId = dept.getLong("company");
            data.put("org", dept);
            data.put("costdept", dept);
            data.put("company", companyId);
            data.put("costcompany", companyId);
        }
        return data;
    }

    /** 把按申请人推导的信息写入单据或表单模型（只写该实体有的字段；已有的币别保留） */
    public static void fillApplierData(DynamicObject bill, Long applierId) {
        // Keys the entity does not declare are skipped, and an existing currency is kept; every
        // other key, applier included, is written.
        for (Map.Entry<String, Object> e : createNewData(applierId).entrySet()) {
            if (bill.getDataEntityType().getField(e.getKey()) != null
                    && !("currency".equals(e.getKey()) && bill.get("currency") != null)) {
                bill.set(e.getKey(), e.getValue());
            }
        }
    }

    /** 请求中给出的部门、公司、费用承担公司覆盖推导值（为空的不写） */
    public static void setOrg(DynamicObject obj, Long deptId, Long companyId, Long costCompanyId) {
        // Flat key/value pairs read two at a time; for example, a null companyId leaves company as
        // derived.
        Object[] values = {"org", deptId, "company", companyId, "costcompany", costCompanyId};
        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] != null) {
                obj.set((String) values[i], values[i + 1]);
            }
        }
    }

    /** 用户的主职（非兼职）部门，无则为 null */
    public static DynamicObject getMainDept(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return null;
        }
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            // The first row in entry order that is not part-time and has a department wins.
            if (!row.getBoolean("ispartjob") && row.getDynamicObject("dept") != null) {
                return row.getDynamicObject("dept");
            }
        }
        return null;
    }

    /** 用户各任职部门（含兼职）所属公司，按任职顺序去重，键为公司ID */
    public static Map<Long, DynamicObject> getCompanies(Long userId) {
        Map<Long, DynamicObject> companies = new LinkedHashMap<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        for (DynamicObject row : user == null ? new ArrayList<DynamicObject>() : user.getDynamicObjectCollection("entryentity")) {
            DynamicObject company = row.getDynamicObject("dept").getDynamicObject("company");
            // A duplicate company keeps its first position in the map; for example, companies 1,
            // 2, 1 give the keys 1 then 2.
            companies.put((Long) company.getPkValue(), company);
        }
        return companies;
    }
}
