/*
 * Compares the platform's granted standardRobot license count with the number of registered agents
 * of a given type.
 */
package ysq.rpac.rpamc.common.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import ysq.rpac.rpamc.common.model.LicenseVO;

/**
 * 许可
 */
public class LicenseUtils {
    /** 通用场景机器人许可类型 */
    private static final String CS_ROBOT = "standardRobot";

    /**
     * 平台许可服务授予的许可数
     */
    public static LicenseVO licenseNums() {
        return new LicenseVO(LicenseServiceHelper.getGrantedCount(CS_ROBOT));
    }

    /**
     * 许可数是否多于已注册的该类型机器人数
     */
    public static Boolean remainingLicCheck(String type) {
        int registered = BusinessDataServiceHelper.load("ysq_rpa_agent", "id",
                new QFilter[]{new QFilter("ysq_agent_type", "=", type)}).length;
        // The check is strictly greater: 5 licenses with 5 registered agents gives false, so one
        // more agent may register only while a license is unused.
        return licenseNums().getCsRobot() > registered;
    }
}
