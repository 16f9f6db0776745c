/*
 * Returns the URL of a file attached under a given parameter name for a job, checking the job's
 * schedule first and the job itself second. The job row is read from ysq_rpa_job to get its
 * schedule id, and attachments are matched on the parameter name.
 */
package ysq.rpac.rpamc.controller;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.springframework.web.bind.annotation.RequestParam;

import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;
import ysq.rpac.rpamc.common.utils.UserUtils;

@ApiController(value = "/sch", desc = "调度")
public class SchController {

	/** 获取日志记录对象 */
	private static Log log = LogFactory.getLog(SchController.class);

	/**
	 * Lookup order: schedule attachments when the job has a schedule id that is neither null nor
	 * 0, then job attachments, then an empty string. For example, a job whose ysq_sch_fid is 0
	 * goes straight to its own attachments.
	 */
	@ApiGetMapping(value = "/getSchFile", desc = "获取调度的运行参数的文件")
	public CustomApiResult<ISearchCustomApiResultVO> getSchFile(@ApiParam("jobId") @RequestParam Long jobId,
			@ApiParam("paramName") @RequestParam String paramName) {

		if (!UserUtils.validApiPermission()) {
			return CustomApiResult.fail("-3", ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "SchController",
					"rpac-rpacp-webapi"));
		}

		CustomApiResult customApiResult = new CustomApiResult();

		// 查询Job
		QFilter[] jobFilters = new QFilter[1];
		jobFilters[0] = new QFilter("id", "=", jobId);
		DynamicObject job = QueryServiceHelper.queryOne("ysq_rpa_job", YsqRpaJobConstant.selAllFileds(),
				jobFilters);
		// A job that is not found gives a null schedule id, so the job-attachment branch still
		// runs with the jobId that was passed in.
		Long schId = job == null ? null : job.getLong("ysq_sch_fid");
		// 调度id不为空，先取调度中的附件，没有则取Job中附件
		if (null != schId && 0L != schId) {
			List<Map<String, Object>> attachments = AttachmentServiceHelper
					.getAttachments("ysq_process_schedule", schId, paramName);
			if (attachments.size() > 0) {
				// Only the first attachment matching paramName is used, and its url entry is read
				// with toString.
				customApiResult.setData(attachments.get(0).get("url").toString());
			} else {
				List<Map<String, Object>> jobAttachments = AttachmentServiceHelper
						.getAttachments("ysq_rpa_job", jobId, paramName);
				if (jobAttachments.size() > 0) {
					customApiResult.setData(jobAttachments.get(0).get("url").toString());
				} else {
					// When neither source has a matching file, the data is an empty string, not
					// null.
					customApiResult.setData("");
				}
			}
		} else {
			List<Map<String, Object>> jobAttachments = AttachmentServiceHelper
					.getAttachments("ysq_rpa_job", jobId, paramName);
			if (jobAttachments.size() > 0) {
				customApiResult.setData(jobAttachments.get(0).get("url").toString());
			} else {
				customApiResult.setData("");
			}
		}

		return customApiResult;
	}
}
