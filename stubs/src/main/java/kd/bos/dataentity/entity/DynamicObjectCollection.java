// Stand-in for the host platform's entry rows: a list of DynamicObject rows of one entry type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final EntityType rowType;

    public DynamicObjectCollection(EntityType rowType) {
        this.rowType = rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    List<Map<String, Object>> toRaw() {
        List<Map<String, Object>> rows = new ArrayList<>(size());
        for (DynamicObject row : this) {
            rows.add(row.toRaw());
        }
        return rows;
    }
}
