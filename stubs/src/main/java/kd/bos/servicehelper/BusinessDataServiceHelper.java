/* Stand-in of the platform: loads rows of the in-memory store (every field, whatever is asked). */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import stubs.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new MainEntityType(entityName));
    }

    /** Throws when there is no row of that id. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> rows = Store.find(entityName, new QFilter[]{new QFilter("id", "=", pk)});
        if (rows.isEmpty()) {
            throw new IllegalStateException("数据不存在: " + entityName + " " + pk);
        }
        return rows.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** Null when no row matches. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Store.find(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.find(entityName, filters).toArray(new DynamicObject[0]);
    }
}
