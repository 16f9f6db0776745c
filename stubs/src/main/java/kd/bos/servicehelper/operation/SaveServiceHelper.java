/* Stand-in of the platform: saves rows to the in-memory store; a row without an id gets a new one. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject row : dataEntities) {
            Store.save(row);
        }
        return dataEntities;
    }
}
