/*
 * Stand-in of the platform: one data row of an entity, its fields in a map. getLong and getBoolean
 * give 0 and false for a missing value; a DynamicObject field stands for a referenced row.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    /**
     * The stub answers any field name, giving null when none was set, whereas the platform's row
     * rejects a name that its type does not define as a property.
     */
    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = values.get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equals(v.toString()) || "1".equals(v.toString()));
    }

    public Date getDate(String name) {
        Object v = values.get(name);
        return v == null || v instanceof Date ? (Date) v : new Date(((Number) v).longValue());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            v = new DynamicObjectCollection();
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** A copy whose entries are copied too, so a stored row and a loaded one never share state. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
                v = rows;
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
