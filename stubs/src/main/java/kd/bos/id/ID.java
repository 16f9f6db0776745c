/* Stand-in of the platform: new unique ids. */
package kd.bos.id;

import stubs.Store;

public class ID {

    public static long genLongId() {
        return Store.newId();
    }
}
