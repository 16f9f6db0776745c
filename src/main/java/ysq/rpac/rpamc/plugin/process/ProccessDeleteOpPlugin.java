/*
 * Validates and carries out the deletion of RPA process records and the data linked to them by
 * process code. A validator first rejects any process that still has a pending job in the robot
 * pending-job queue. Before the transaction, the attachments of matching schedules, versions,
 * processes and pending jobs are removed, and those jobs leave the job queue. Inside the
 * transaction, the scheduled tasks, schedule rows, version rows and pending job rows are deleted.
 * Each phase reloads every process by id and skips any that fail to load, so each phase gathers
 * its process codes on its own.
 */
package ysq.rpac.rpamc.plugin.process;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.message.RobotPendingJobProducer;
import ysq.rpac.rpamc.common.servicehelper.ProcessServiceHelper;
import ysq.rpac.rpamc.common.utils.ScheduleUtils;

public class ProccessDeleteOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Shared by the validator and both operation phases, and used only to record load failures at
     * debug level.
     */
    private static Log log = LogFactory.getLog(ProccessDeleteOpPlugin.class);
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {

		// The validator is added before the base method runs, so it acts ahead of both transaction
		// phases; an error message it adds stops the deletion of that record.
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {

				ExtendedDataEntity[] dataEntities = getDataEntities();
				for(ExtendedDataEntity data:dataEntities) {
					String id = data.getValue("id").toString();
					DynamicObject dynamicObject = null;
					try {
						 dynamicObject = BusinessDataServiceHelper.loadSingle(id, "ysq_rpa_process");
					} catch (Exception exception){
                        log.debug(exception.getMessage());
						dynamicObject = null;
					}
					if (null != dynamicObject) {
						String proCode = dynamicObject.getString("ysq_proc_code");
						// Only jobs whose work status equals the pending code are checked, so
						// running or finished jobs never block deletion.
						QFilter statusFilter = new QFilter("ysq_work_status", "=", RpaJobStatusEnums.PENDING.getCode());
						QFilter procCodeFilte = new QFilter("ysq_proc_code", "=", proCode);
						DynamicObjectCollection jobsData = QueryServiceHelper.query("ysq_rpa_job",
								YsqRpaJobConstant.selAllFileds(), new QFilter[] { statusFilter, procCodeFilte });

						for (DynamicObject job : jobsData) {
							String jobNo = job.getString("ysq_job_no");
							boolean isExist = RobotPendingJobProducer.getInstance().checkHasJob(jobNo, null);
							// One message is added for every queued job, so a process with three
							// queued jobs gets the same message three times.
							if (isExist) {
								this.addErrorMessage(data,
										String.format("%s流程有任务已加入处理队列，不能删除。", proCode));
							}
						}
					}
				}
			}
		});


		super.onAddValidators(e);
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// Runs before the transaction opens and only removes attachments and queue entries; the
		// rows themselves are deleted later, in beginOperationTransaction.
		DynamicObject[] dataEntities = e.getDataEntities();
		ArrayList<String> list = new ArrayList<>();
		ArrayList<String> procIds = new ArrayList<>();
		for(DynamicObject data:dataEntities) {
			String id = data.get("id").toString();
			DynamicObject processObj = null;
			try {
				processObj = BusinessDataServiceHelper.loadSingle(id, "ysq_rpa_process");
			} catch (Exception exception){
				log.debug(exception.getMessage());
				processObj = null;
			}
			// Codes and ids are added in pairs, so list and procIds keep the same order and
			// length.
			if (null != processObj) {
				String procCode = processObj.get("ysq_proc_code").toString();
				list.add(procCode);
				procIds.add(id);
			}
		}

		QFilter procCodeFilter = new QFilter("ysq_proc_code", "in", list);
		QFilter[] filters = new QFilter[] { procCodeFilter };


		DynamicObject[] schs = BusinessDataServiceHelper.load("ysq_process_schedule", "id",
				filters);
		// Each schedule's attachments are removed by its own id, so only the id field is loaded.
		for(DynamicObject sch:schs) {
			AttachmentServiceHelper.remove("ysq_process_schedule",sch.getLong("id"));
		}


		QFilter procVerCodeFilter = new QFilter("ysq_proc_code", "in", list);
		QFilter[] verFilters = new QFilter[] { procVerCodeFilter };
		DynamicObject[] vers = BusinessDataServiceHelper.load("ysq_rpa_process_ver", "id",
				verFilters);
		for(DynamicObject ver:vers) {
			AttachmentServiceHelper.remove("ysq_rpa_process_ver",ver.getLong("id"));
		}
		//删除附件字段
		for(String procId:procIds) {
			AttachmentServiceHelper.remove("ysq_rpa_process",Long.valueOf(procId));
		}
		// 删除该流程编码的待处理任务
		for(String procCode:list) {
			QFilter statusFilter = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
			QFilter procCodeFilte = new QFilter("ysq_proc_code", "=", procCode);
			DynamicObjectCollection jobsData = QueryServiceHelper.query("ysq_rpa_job",
					YsqRpaJobConstant.selAllFileds(), new QFilter[] { statusFilter, procCodeFilte });

			// Each pending job leaves the job queue by its number and loses its attachments by its
			// id; the job rows remain until the transaction phase.
			for (DynamicObject job : jobsData) {
				Long jobId = job.getLong("id");
				String jobNo = job.getString("ysq_job_no");
				JobQueueProducer.getInstance().removeJob(jobNo);
				AttachmentServiceHelper.remove("ysq_rpa_job",jobId);
			}
		}
	}

	/**
	 * 操作事务开始事件
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		// Processes are reloaded here rather than passed on from the earlier phase, so a process
		// that fails to load now is left out of every delete below.
		DynamicObject[] dataEntities = e.getDataEntities();
		ArrayList<String> list = new ArrayList<>();
		for(DynamicObject data:dataEntities) {
			String id = data.get("id").toString();

			DynamicObject processObj = null;
			try {
				processObj = BusinessDataServiceHelper.loadSingle(id, "ysq_rpa_process");
			} catch (Exception exception){
				log.debug(exception.getMessage());
				processObj = null;
			}
			if (null != processObj) {
				//清除定时任务
				String procCode = processObj.get("ysq_proc_code").toString();
				//获取任务id和定时任务id
				String fields = "ysq_kd_planid,ysq_kd_jobid";
				QFilter qFilter = new QFilter("ysq_proc_code","=",procCode);
				DynamicObjectCollection query = QueryServiceHelper.query("ysq_process_schedule", fields,
						new QFilter[]{qFilter});
				// Each schedule row holds a job id and a plan id; both are handed as strings to
				// ScheduleUtils.delTaskJob before the rows that hold them are deleted below.
				for (DynamicObject sch : query){
					 Long jobId = sch.getLong("ysq_kd_jobid");
					 Long planId = sch.getLong("ysq_kd_planid");
					 ScheduleUtils.delTaskJob(jobId.toString(),planId.toString());
				}
				list.add(procCode);
			}
		}

		QFilter procCodeFilter = new QFilter("ysq_proc_code", "in", list);
		QFilter[] filters = new QFilter[] { procCodeFilter };

		// Deletes, in one call, every schedule row whose code is in the collected list.
		DeleteServiceHelper.delete("ysq_process_schedule", filters);



		QFilter procVerCodeFilter = new QFilter("ysq_proc_code", "in", list);
		QFilter[] verFilters = new QFilter[] { procVerCodeFilter };
		// Version rows are deleted the same way, by the code list.
		DeleteServiceHelper.delete("ysq_rpa_process_ver", verFilters);

		// 删除该流程编码的待处理任务
		for(String procCode:list) {
			QFilter statusFilter = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
			QFilter procCodeFilte = new QFilter("ysq_proc_code", "=", procCode);
			DynamicObjectCollection jobsData = QueryServiceHelper.query("ysq_rpa_job",
					YsqRpaJobConstant.selAllFileds(), new QFilter[] { statusFilter, procCodeFilte });

			for (DynamicObject job : jobsData) {
				String jobNo = job.getString("ysq_job_no");
				JobQueueProducer.getInstance().removeJob(jobNo);
			}
			// The delete filter pairs the pending status with the code filter over the whole
			// collected list, not with the single code of this iteration.
			DeleteServiceHelper.delete("ysq_rpa_job", new QFilter[] { procCodeFilter, statusFilter });
		}
		// Called once, with the argument "stop", after every delete in this phase.
		ProcessServiceHelper.checkProcExistAndStartSchedule("stop");

	}

}
