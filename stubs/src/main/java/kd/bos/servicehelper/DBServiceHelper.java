/* Stand-in of the platform: new ids for the rows of a table. */
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(ID.genLongId());
        }
        return ids;
    }
}
