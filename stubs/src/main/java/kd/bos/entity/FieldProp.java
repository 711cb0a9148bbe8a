// Stand-in for the host platform's field metadata: key, caption, type, base entity, combo items, entry fields.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

public class FieldProp {
    private final String key;
    private final String caption;
    private final String type;
    private final String baseEntity;
    private final List<Map<String, String>> items;
    private final EntityType entryType;

    public FieldProp(String key, String caption, String type, String baseEntity,
                     List<Map<String, String>> items, EntityType entryType) {
        this.key = key;
        this.caption = caption;
        this.type = type;
        this.baseEntity = baseEntity;
        this.items = items;
        this.entryType = entryType;
    }

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }

    /** text, integer, long, amount, date, boolean, list, basedata, combo or entry. */
    public String getType() {
        return type;
    }

    public String getBaseEntity() {
        return baseEntity;
    }

    /** Combo items as {value, caption}. */
    public List<Map<String, String>> getItems() {
        return items;
    }

    /** The row type of an entry field. */
    public EntityType getEntryType() {
        return entryType;
    }
}
