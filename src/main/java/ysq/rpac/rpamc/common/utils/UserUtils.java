/*
 * Reads the current user id from the request context and checks it against the ysq_rpa_api
 * permission item.
 */
package ysq.rpac.rpamc.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 当前用户
 */
public class UserUtils {
    /** 使用RPA接口的权限项 */
    public static final String RPA_API_PERMISSION = "ysq_rpa_api";

    public static boolean validApiPermission() {
        return PermissionServiceHelper.checkPermission(getCurrUserId(), RPA_API_PERMISSION);
    }

    public static long getCurrUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
