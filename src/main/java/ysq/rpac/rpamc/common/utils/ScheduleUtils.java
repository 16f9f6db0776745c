/*
 * Deletes a platform schedule plan and then its job, both through the ScheduleManager service
 * obtained from ServiceFactory.
 */
package ysq.rpac.rpamc.common.utils;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;

/**
 * 平台调度
 */
public class ScheduleUtils {

    /**
     * 删除平台调度作业及其调度计划
     */
    public static void delTaskJob(String jobId, String planId) {
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        scheduleManager.deleteSchedule(planId);
        scheduleManager.deleteJob(jobId);
    }
}
