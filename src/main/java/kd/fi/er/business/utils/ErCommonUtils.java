/*
 * Turns a base-data object, a number or a string of digits into a long key, and gives null for
 * anything else.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 费用核算通用工具
 */
public class ErCommonUtils {

    /** 基础资料、数字或数字字符串转为主键，其它情况返回 null */
    public static Long getPk(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Only trimmed strings made purely of digits pass, so a sign or a decimal point gives
        // null, while too many digits for a long make Long.valueOf throw.
        if (value instanceof String && NumberUtils.isDigits(((String) value).trim())) {
            return Long.valueOf(((String) value).trim());
        }
        return null;
    }
}
