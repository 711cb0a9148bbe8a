// Stand-in for the host platform's data record: one record of an entity, values by field key.
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.util.TypeUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.FieldProp;
import kd.bos.exception.KDBizException;
import stub.Store;

public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** A reference is resolved to its record on first read. */
    public Object get(String key) {
        FieldProp field = field(key);
        Object value = values.get(key);
        if (field != null && "basedata".equals(field.getType()) && value instanceof Long) {
            value = Store.loadSingle(value, field.getBaseEntity());
            values.put(key, value);
        } else if (field != null && "entry".equals(field.getType()) && value == null) {
            value = new DynamicObjectCollection(field.getEntryType());
            values.put(key, value);
        }
        return value;
    }

    /** Converts the value to the field's type: references and rows may be given as ids and maps. */
    public void set(String key, Object value) {
        FieldProp field = field(key);
        String fieldType = field == null ? "long" : field.getType();
        Object converted;
        if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            converted = value;
        } else if ("entry".equals(fieldType)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(field.getEntryType());
            for (Object row : (Collection<?>) value) {
                DynamicObject target = rows.addNew();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) row).entrySet()) {
                    target.set(String.valueOf(e.getKey()), e.getValue());
                }
            }
            converted = rows;
        } else if ("".equals(value)) {
            converted = "text".equals(fieldType) || "combo".equals(fieldType) ? "" : null;
        } else {
            converted = convert(fieldType, value);
        }
        values.put(key, converted);
    }

    private static Object convert(String fieldType, Object value) {
        switch (fieldType) {
            case "basedata":
            case "long":
                long id = TypeUtils.castToLong(value);
                return id == 0 ? null : id;
            case "integer":
                return TypeUtils.castToInt(value);
            case "amount":
                return TypeUtils.castToBigDecimal(value);
            case "date":
                return TypeUtils.castToDate(value);
            case "boolean":
                return TypeUtils.castToBoolean(value);
            case "list":
                return value;
            default:
                return String.valueOf(value);
        }
    }

    private FieldProp field(String key) {
        FieldProp field = type.getField(key);
        if (field == null && !"id".equals(key)) {
            throw new KDBizException("Field '" + key + "' does not exist on " + type.getName());
        }
        return field;
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : TypeUtils.castToLong(value);
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(get(key));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    /** The raw values: references as ids, rows as lists of maps. Used by the store stand-in. */
    public Map<String, Object> toRaw() {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                value = ((DynamicObjectCollection) value).toRaw();
            }
            raw.put(e.getKey(), value);
        }
        return raw;
    }
}
