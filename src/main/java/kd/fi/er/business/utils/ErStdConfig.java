/*
 * Reads a global setting by key from er_stdconfig. If several rows match, the first one loaded
 * wins, and getBoolean is true only for a case-insensitive "true".
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 费用核算全局参数（er_stdconfig）
 */
public class ErStdConfig {

    /** 参数值，未配置时为 null */
    public static String get(String key) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("er_stdconfig",
                new QFilter[]{new QFilter("key", "=", key)});
        return rows.length == 0 ? null : rows[0].getString("value");
    }

    public static boolean getBoolean(String key) {
        return "true".equalsIgnoreCase(get(key));
    }
}
