/* Stand-in of the platform's permission service: the current user holds the items that the data file grants. */
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.bos.context.RequestContext;

public class PermissionServiceHelper {
    private static final Set<String> GRANTED = new CopyOnWriteArraySet<>();

    public static boolean checkPermission(long userId, String permItem) {
        return userId == RequestContext.get().getCurrUserId() && GRANTED.contains(permItem);
    }

    /** What the current user holds; set by the runner from the data file's context.permissions. */
    public static Set<String> granted() {
        return GRANTED;
    }
}
