/* Stand-in of the platform: deletes the rows of the in-memory store that match the filters. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import stubs.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, filters);
    }
}
