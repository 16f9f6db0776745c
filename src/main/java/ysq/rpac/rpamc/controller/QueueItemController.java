/*
 * Exposes five queue-item endpoints (list, add, pop, delete, update), and each runs the same
 * sequence: check API permission, resolve the calling agent, delegate to QueueItemServiceHelper,
 * then wrap the helper's result in a CustomApiResult. The agent comes from the commtoken request
 * header when one is sent. Otherwise a CdaAgentVO is built from the current request context's org
 * id with agent type "studio". A KDException from the helper becomes a failure payload carrying
 * its message and numeric code instead of propagating, while other exceptions are not caught here.
 */
package ysq.rpac.rpamc.controller;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;
import org.springframework.web.bind.annotation.RequestParam;

import ysq.rpac.rpamc.common.enums.ItemQueueStatusEnums;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;
import ysq.rpac.rpamc.common.model.queueItems.AddQueueItemVO;
import ysq.rpac.rpamc.common.model.queueItems.DeleteQueueItemVO;
import ysq.rpac.rpamc.common.model.queueItems.QueueItemQueryVO;
import ysq.rpac.rpamc.common.model.queueItems.UpdateQueueItemVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;
import ysq.rpac.rpamc.common.servicehelper.QueueItemServiceHelper;
import ysq.rpac.rpamc.common.utils.UserUtils;

@ApiController(value = "/queue/item", desc = "数据项")
public class QueueItemController {

	/**
	 * Used only to record the message of a caught KDException.
	 */
	private static Log log = LogFactory.getLog(QueueItemController.class);

	/**
	 * Lists queue items for the resolved agent. A status of exactly "succ" is swapped for
	 * ItemQueueStatusEnums.SUCC's code first, so callers may send either form; any other status,
	 * blank or not, reaches the helper unchanged.
	 */
	@ApiPostMapping("/listQueueItem")
	public CustomApiResult<ISearchApiResultVO> listQueueItem(@ApiParam("数据项") QueueItemQueryVO query) {

		// A caller without permission gets the framework's fail result with code "-3" and a
		// localized message, before the header is read or any helper is called.
		if (!UserUtils.validApiPermission()) {
			return CustomApiResult.fail("-3", ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "QueueItemController",
					"rpac-rpacp-webapi"));
		}

		// This header decides between a token-identified agent and a context-derived one; a
		// missing or empty value takes the else branch.
		String commtoken = ServiceApiContext.getRequest().getRequestHeaders().get("commtoken");
		CdaAgentVO agent = new CdaAgentVO();
		if (ObjectUtils.isNotEmpty(commtoken)) {
			agent = AgentServiceHelper.checkCommonToken(commtoken);
			// An unrecognised token ends the call here. It is wrapped in CustomApiResult.success,
			// so the failure shows only in the payload (ROBOTNONE, code 1), not in the outer
			// result.
			if (null == agent) {
				return CustomApiResult.success(ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1));
			}
		} else {
			// With no token, the fresh agent gets just the org id of the current request context
			// and the type "studio" before being passed to the helper.
			agent.setOrgFid(RequestContext.get().getOrgId());
			agent.setAgentType("studio");
		}
		// 状态 "succ" 转换为成功状态的编码
		if (StringUtils.isNotBlank(query.getStatus()) && "succ".equals(query.getStatus())) {
			query.setStatus(ItemQueueStatusEnums.SUCC.getCode());
		}
		CustomApiResult customApiResult = new CustomApiResult();

		try {
			customApiResult.setData(QueueItemServiceHelper.listQueueItem(query, agent));
		} catch (KDException ce) {

			// The error code string goes through Integer.parseInt, so it has to be numeric; for
			// example, code "500" becomes 500 in the failure payload, which is returned as an
			// ordinary result.
			ErrorCode errorCode = ce.getErrorCode();
			customApiResult.setData(
					ISearchCustomApiResultVO.fail(errorCode.getMessage(), Integer.parseInt(errorCode.getCode())));
			log.error(errorCode.getMessage());

		}

		return customApiResult;

	}

	/**
	 * Adds an item through the helper, using the same permission check and agent resolution as the
	 * listing endpoint; no field of the VO is checked in this method.
	 */
	@ApiPostMapping("/addQueueItem")
	public CustomApiResult<ISearchCustomApiResultVO> addQueueItem(@ApiParam("数据项") AddQueueItemVO queueItem) {

		if (!UserUtils.validApiPermission()) {
			return CustomApiResult.fail("-3", ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "QueueItemController",
					"rpac-rpacp-webapi"));
		}

		String commtoken = ServiceApiContext.getRequest().getRequestHeaders().get("commtoken");
		CdaAgentVO agent = new CdaAgentVO();
		if (ObjectUtils.isNotEmpty(commtoken)) {
			agent = AgentServiceHelper.checkCommonToken(commtoken);
			if (null == agent) {
				return CustomApiResult.success(ISearchCustomApiResultVO.fail(BaseVO.ROBOTNONE, 1));
			}
		} else {
			agent.setOrgFid(RequestContext.get().getOrgId());
			agent.setAgentType("studio");
		}

		CustomApiResult customApiResult = new CustomApiResult();

		try {
			customApiResult.setData(QueueItemServiceHelper.addQueueItem(queueItem, agent));
		} catch (KDException ce) {

			ErrorCode errorCode = ce.getErrorCode();
			customApiResult.setData(
					ISearchCustomApiResultVO.fail(errorCode.getMessage(), Integer.parseInt(errorCode.getCode())));
			log.error(errorCode.getMessage());
		}

		return customApiResult;

	}

	/**
	 * Takes the next item from the named queue for the resolved agent. The declared constraints
	 * require queueName to be non-blank and 2 to 64 characters long; jobNo and procCode are
	 * forwarded to the helper as given.
	 */
	@ApiGetMapping("/popQueueItem")
	public CustomApiResult<ISearchCustomApiResultVO> popQueueItem(
			@Valid @NotBlank @Length(min = 2, max = 64) @ApiParam(value = "队列名", required = true) @RequestParam String queueName,
			@ApiParam("jobNo") @RequestParam String jobNo,
			@ApiParam("procCode") @RequestParam String procCode) {
		
		if (!UserUtils.validApiPermission()) {
			return CustomApiResult.fail("-3", ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "QueueItemController",
					"rpac-rpacp-webapi"));
		}

		String commtoken = ServiceApiContext.getRequest().getRequestHeaders().get("commtoken");
		CdaAgentVO agent = new CdaAgentVO();
		if (ObjectUtils.isNotEmpty(commtoken)) {
			agent = AgentServiceHelper.checkCommonToken(commtoken);
			if (null == agent) {
				return CustomApiResult.success(ISearchCustomApiResultVO.fail(BaseVO.ROBOTNONE, 1));
			}
		} else {
			agent.setOrgFid(RequestContext.get().getOrgId());
			agent.setAgentType("studio");
		}

		CustomApiResult customApiResult = new CustomApiResult();

		try {
			customApiResult.setData(QueueItemServiceHelper.popQueueItem(queueName, agent,jobNo,procCode));
		} catch (KDException ce) {

			ErrorCode errorCode = ce.getErrorCode();
			customApiResult.setData(
					ISearchCustomApiResultVO.fail(errorCode.getMessage(), Integer.parseInt(errorCode.getCode())));
			log.error(errorCode.getMessage());
		}

		return customApiResult;

	}

	/**
	 * Deletes the items described by the VO, passing the agent resolved below to the helper
	 * together with it.
	 */
	@ApiPostMapping("/deleteQueueItem")
	public CustomApiResult<ISearchCustomApiResultVO> deleteQueueItem(
			@ApiParam("数据项") DeleteQueueItemVO deleteQueueItemVo) {
		
		if (!UserUtils.validApiPermission()) {
			return CustomApiResult.fail("-3", ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "QueueItemController",
					"rpac-rpacp-webapi"));
		}

		String commtoken = ServiceApiContext.getRequest().getRequestHeaders().get("commtoken");
		CdaAgentVO agent = new CdaAgentVO();
		if (ObjectUtils.isNotEmpty(commtoken)) {
			agent = AgentServiceHelper.checkCommonToken(commtoken);
			if (null == agent) {
				return CustomApiResult.success(ISearchCustomApiResultVO.fail(BaseVO.ROBOTNONE, 1));
			}
		} else {
			agent.setOrgFid(RequestContext.get().getOrgId());
			agent.setAgentType("studio");
		}
		CustomApiResult customApiResult = new CustomApiResult();

		try {
			customApiResult.setData(QueueItemServiceHelper.deleteQueueItem(deleteQueueItemVo, agent));
		} catch (KDException ce) {

			ErrorCode errorCode = ce.getErrorCode();
			customApiResult.setData(
					ISearchCustomApiResultVO.fail(errorCode.getMessage(), Integer.parseInt(errorCode.getCode())));
			log.error(errorCode.getMessage());

		}

		return customApiResult;
	}

	/**
	 * Updates an item as described by the VO, with the same permission, agent and error handling
	 * as the other endpoints.
	 */
	@ApiPostMapping("/updateQueueItem")
	public CustomApiResult<ISearchCustomApiResultVO> updateQueueItem(
			@ApiParam("数据项") UpdateQueueItemVO updateQueueItemVo) {
		
		if (!UserUtils.validApiPermission()) {
			return CustomApiResult.fail("-3", ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "QueueItemController",
					"rpac-rpacp-webapi"));
		}

		String commtoken = ServiceApiContext.getRequest().getRequestHeaders().get("commtoken");
		CdaAgentVO agent = new CdaAgentVO();
		if (ObjectUtils.isNotEmpty(commtoken)) {
			agent = AgentServiceHelper.checkCommonToken(commtoken);
			if (null == agent) {
				return CustomApiResult.success(ISearchCustomApiResultVO.fail(BaseVO.ROBOTNONE, 1));
			}
		} else {
			agent.setOrgFid(RequestContext.get().getOrgId());
			agent.setAgentType("studio");
		}
		CustomApiResult customApiResult = new CustomApiResult();

		try {
			customApiResult.setData(QueueItemServiceHelper.updateQueueItem(updateQueueItemVo, agent));
		} catch (KDException ce) {

			ErrorCode errorCode = ce.getErrorCode();
			customApiResult.setData(
					ISearchCustomApiResultVO.fail(errorCode.getMessage(), Integer.parseInt(errorCode.getCode())));
			log.error(errorCode.getMessage());

		}

		return customApiResult;
	}

}
