// Stand-in for the host platform's query filter: = != > >= < <= in like, joined with and; dotted fields through references.
package kd.bos.orm.query;

import com.alibaba.fastjson.util.TypeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * This stub keeps only and-joined filters; the platform's QFilter also offers or, which is not
     * available here.
     */
    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public boolean test(DynamicObject obj) {
        if (!matches(read(obj))) {
            return false;
        }
        for (QFilter other : ands) {
            if (!other.test(obj)) {
                return false;
            }
        }
        return true;
    }

    private Object read(DynamicObject obj) {
        Object current = obj;
        for (String key : property.split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            current = ((DynamicObject) current).get(key);
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
                return compare(actual, value) != 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                Collection<?> options = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return options.stream().anyMatch(option -> compare(actual, option) == 0);
            case "like":
                String pattern = String.valueOf(value).toLowerCase();
                String regex = ("\\Q" + pattern + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return actual != null && String.valueOf(actual).toLowerCase().matches(regex);
            // Operators that the platform's QFilter also accepts, such as not in or is null, are
            // rejected here with IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Unsupported compare " + cp);
        }
    }

    /** Numbers by value, dates by time, the rest as text; null sorts first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return TypeUtils.castToBigDecimal(a).compareTo(TypeUtils.castToBigDecimal(b));
            } catch (RuntimeException e) {
                return String.valueOf(a).compareTo(String.valueOf(b));
            }
        }
        if (a instanceof Date || b instanceof Date) {
            return TypeUtils.castToDate(a).compareTo(TypeUtils.castToDate(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
