/*
 * Supplies the comma-separated field list used when loading job rows.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * 任务（ysq_rpa_job）
 */
public class YsqRpaJobConstant {

    public static String selAllFileds() {
        return "id,ysq_job_no,ysq_proc_code,ysq_proc_name,ysq_sch_fid,ysq_status,ysq_work_status";
    }
}
