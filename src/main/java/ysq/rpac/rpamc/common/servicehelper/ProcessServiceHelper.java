/*
 * Turns the job dispatch schedule on or off depending on whether any process schedule rows exist.
 */
package ysq.rpac.rpamc.common.servicehelper;

import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 流程服务
 */
public class ProcessServiceHelper {
    /** 平台预置的任务分发调度计划id */
    public static final String JOB_DISPATCH_SCHEDULE_ID = "640";

    /**
     * stop：没有流程调度时停用任务分发调度；其他：有流程调度时启用任务分发调度
     */
    public static void checkProcExistAndStartSchedule(String type) {
        boolean exists = QueryServiceHelper.exists("ysq_process_schedule", new QFilter[0]);
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        // "stop" disables only when no process schedule remains; any other value, null included,
        // enables only when at least one exists, and every other case leaves the schedule as it
        // is.
        if ("stop".equals(type)) {
            if (!exists) {
                scheduleManager.disableSchedule(JOB_DISPATCH_SCHEDULE_ID);
            }
        } else if (exists) {
            scheduleManager.enableSchedule(JOB_DISPATCH_SCHEDULE_ID);
        }
    }
}
