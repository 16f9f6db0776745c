/*
 * Reads two settings from the system configuration entity by key: the studio version and the
 * client download URL. Both getters share one lookup that loads the row whose ysq_key matches and
 * returns its ysq_value.
 */
package ysq.rpac.rpamc.common.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 系统配置中的开发台版本和客户端下载地址
 */
public class YsqClientDownloadUrlConstant {
    public static final String PLATFORM_VERSION_KEY = "ysq_platform_version";
    public static final String CLIENT_DOWNLOAD_URL_KEY = "ysq_client_download_url";

    public static String getStudioVer() {
        return getConfigValue(PLATFORM_VERSION_KEY);
    }

    public static String getClientDownloadUrl() {
        return getConfigValue(CLIENT_DOWNLOAD_URL_KEY);
    }

    /** 配置值；没有该配置时返回 null */
    private static String getConfigValue(String key) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle("ysq_sys_config", YsqSysConfigConstant.selAllFileds(),
                new QFilter[]{new QFilter("ysq_key", "=", key)});
        // A missing row gives null rather than an exception, so callers must handle a setting that
        // was never configured.
        return config == null ? null : config.getString("ysq_value");
    }
}
