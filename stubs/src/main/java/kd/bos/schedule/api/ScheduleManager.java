/* Stand-in of the platform's schedule service: schedules (rows of sch_schedule, field enable) and jobs (rows of sch_job). */
package kd.bos.schedule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import stubs.Store;

public class ScheduleManager {

    public void enableSchedule(String id) {
        setEnable(id, true);
    }

    public void disableSchedule(String id) {
        setEnable(id, false);
    }

    public void deleteSchedule(String id) {
        Store.delete("sch_schedule", byId(id));
    }

    public void deleteJob(String id) {
        Store.delete("sch_job", byId(id));
    }

    private static void setEnable(String id, boolean enable) {
        for (DynamicObject schedule : Store.find("sch_schedule", byId(id))) {
            schedule.set("enable", enable);
            Store.save(schedule);
        }
    }

    private static QFilter[] byId(String id) {
        return new QFilter[]{new QFilter("id", "=", id)};
    }
}
