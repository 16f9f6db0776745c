/*
 * Stand-in of the platform's database: the rows of each entity in memory, in insertion order.
 * Whatever goes in or comes out is a copy, so a row changes only when it is saved.
 */
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> ENTITIES = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100000);

    private Store() {
    }

    public static long newId() {
        return NEXT_ID.incrementAndGet();
    }

    public static synchronized void clear() {
        ENTITIES.clear();
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows(entity).values()) {
            if (matches(row, filters)) {
                found.add(row.copy());
            }
        }
        return found;
    }

    public static synchronized DynamicObject save(DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", newId());
        }
        long id = row.getLong("id");
        row.set("id", id);
        rows(row.getDataEntityType().getName()).put(id, row.copy());
        return row;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows(entity).values()) {
            if (matches(row, filters)) {
                ids.add(row.getLong("id"));
            }
        }
        rows(entity).keySet().removeAll(ids);
        return ids.size();
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Map<Long, DynamicObject> rows(String entity) {
        return ENTITIES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }
}
