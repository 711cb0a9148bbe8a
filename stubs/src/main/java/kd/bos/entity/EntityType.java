// Stand-in for the host platform's entity metadata: an entity's fields and, for bills, its bill-number prefix.
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class EntityType {
    private final String name;
    private final String billNoPrefix;
    private final Map<String, FieldProp> fields = new LinkedHashMap<>();

    public EntityType(String name, String billNoPrefix) {
        this.name = name;
        this.billNoPrefix = billNoPrefix;
    }

    public String getName() {
        return name;
    }

    public String getBillNoPrefix() {
        return billNoPrefix;
    }

    public boolean isBill() {
        return billNoPrefix != null;
    }

    public Collection<FieldProp> getFields() {
        return fields.values();
    }

    /** A field of this entity (not of its entries), or null. */
    public FieldProp getField(String key) {
        return fields.get(key);
    }

    public void addField(FieldProp field) {
        fields.put(field.getKey(), field);
    }
}
