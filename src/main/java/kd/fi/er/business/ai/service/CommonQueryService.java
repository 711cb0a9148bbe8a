/*
 * Searches enabled users for applier selection and reads a bill's approval process. queryAppliers
 * filters users in memory by keyword and an optional department subtree. It can then order them by
 * how many bills of a type each applied for, and finally adds each user's main department.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ErBillServiceHelper;

import org.apache.commons.lang3.StringUtils;

/** 通用查询服务：人员搜索与审批流 */
public class CommonQueryService {

    /**
     * 按姓名、工号或手机号搜索启用的人员；deptId 限定部门及其下级部门；billtype 时该类单据的申请人按单据数优先
     */
    public List<Map<String, Object>> queryAppliers(String keyword, String billtype, Long deptId) {
        // Name, number and phone are each matched as case-insensitive substrings of the keyword.
        if (StringUtils.isBlank(keyword)) {
            throw new KDBizException("keyword is required");
        }
        List<DynamicObject> users = new ArrayList<>();
        Set<Long> depts = deptId == null ? null : deptAndChildren(deptId);
        for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", new QFilter[]{new QFilter("enable", "=", true)})) {
            boolean matches = StringUtils.containsIgnoreCase(user.getString("name"), keyword)
                    || StringUtils.containsIgnoreCase(user.getString("number"), keyword)
                    || StringUtils.containsIgnoreCase(user.getString("phone"), keyword);
            // When a department is given, a user qualifies if any entryentity row has a dept in
            // the subtree.
            if (matches && (depts == null || user.getDynamicObjectCollection("entryentity").stream()
                    .anyMatch(row -> depts.contains(row.getLong("dept"))))) {
                users.add(user);
            }
        }
        Map<Object, Integer> billCounts = new HashMap<>();
        if (StringUtils.isNotBlank(billtype)) {
            List<Object> userIds = users.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
            for (DynamicObject bill : BusinessDataServiceHelper.load(billtype, new QFilter[]{new QFilter("applier.id", "in", userIds)})) {
                billCounts.merge(bill.getLong("applier"), 1, Integer::sum);
            }
            // Sorts by bill count, highest first, and a user with no bills counts 0. List.sort is
            // stable, so ties keep load order; counts 3, 0 and 5 order as 5, 3, 0.
            users.sort((a, b) -> billCounts.getOrDefault(b.getPkValue(), 0) - billCounts.getOrDefault(a.getPkValue(), 0));
        }
        List<Map<String, Object>> result = new ArrayList<>(users.size());
        for (DynamicObject user : users) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", user.getPkValue());
            item.put("number", user.getString("number"));
            item.put("name", user.getString("name"));
            DynamicObject dept = CoreBaseBillServiceHelper.getMainDept((Long) user.getPkValue());
            item.put("deptId", dept == null ? null : dept.getPkValue());
            item.put("deptName", dept == null ? null : dept.getString("name"));
            result.add(item);
        }
        return result;
    }

    /**
     * Grows the set by repeated passes over all orgs, adding any org whose parent is already in
     * it. One pass can add several levels when children follow their parents in the array. The
     * loop ends after the first pass that adds nothing.
     */
    private static Set<Long> deptAndChildren(Long deptId) {
        Set<Long> depts = new HashSet<>();
        depts.add(deptId);
        boolean grown = true;
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_adminorg", null);
        while (grown) {
            grown = false;
            for (DynamicObject org : orgs) {
                if (depts.contains(org.getLong("parent")) && depts.add((Long) org.getPkValue())) {
                    grown = true;
                }
            }
        }
        return depts;
    }

    /** 单据审批流信息 */
    public Map<String, Object> queryProcessInfo(String formId, Long id) {
        return ErBillServiceHelper.processInfo(formId, id);
    }
}
