/*
 * Serves license and binding endpoints for standard-scenario robots, backed by the ysq_rpa_agent
 * records. The login check reports whether a license is left and whether the tenant holds one or
 * several robot licenses. When none is left, it also lists the agents that are not running. The
 * unbind call deletes a non-running agent and evicts its token from the robot cache. Both
 * endpoints run AgentChangeTask before reading agent status, and a private helper moves one queued
 * status change from Redis into the stored agent and cache, re-queuing it on failure up to a retry
 * limit.
 */
package ysq.rpac.rpamc.controller.robot;

import java.util.ArrayList;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.cache.RedisCache;
import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.enums.RedisKeyItemsEnums;
import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;
import ysq.rpac.rpamc.common.model.LicenseVO;
import ysq.rpac.rpamc.common.model.dto.AgentDTO;
import ysq.rpac.rpamc.common.model.dto.ValidationVO;
import ysq.rpac.rpamc.common.status.agent.model.AgentChangeBean;
import ysq.rpac.rpamc.common.task.AgentChangeTask;
import ysq.rpac.rpamc.common.utils.LicenseUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

@ApiController(value = "standardRobot", desc = "通用场景机器人")
public class ValidateLoginLicenseController {
    /**
     * 机器人缓存
     */
    private RobotCache robotCache = RobotCache.getInstance();
    /**
     * Used only by changeStatus, as the queue holding pending agent status changes.
     */
    private RedisCache redisCache = RedisCache.getInstance();
    /**
     * Upper bound on the attempt counter; a queued change whose counter exceeds it is discarded.
     */
    private static final Integer MAX_FAILED_TIMES = 10;

    @ApiGetMapping(value = "/std-robot/license/validate", desc = "通用场景机器人登录许可验证")
    public CustomApiResult<ISearchCustomApiResultVO> validateLicenseForLogin() {
        // Runs first so that agent statuses are read only after this task has done its work.
        new AgentChangeTask().doTask();
        ValidationVO res = new ValidationVO();
        Boolean remain = LicenseUtils.remainingLicCheck("standardRobot");
        LicenseVO licenseVO = LicenseUtils.licenseNums();
        Integer totalLic = licenseVO.getCsRobot();
        ArrayList<AgentDTO> list = new ArrayList<>();
        // With no standard-robot licenses at all, the request ends here before any agent query.
        if (totalLic == 0) {
            return CustomApiResult.success(ISearchCustomApiResultVO.fail("无可用许可，请联系您的管理员。", 1));
        }
        // When no license is left, every standardRobot agent not in RUNNING state is listed by id
        // and alias; otherwise the list stays empty.
        if (!remain) {
            QFilter typeFilter = new QFilter("ysq_agent_type", "=", "standardRobot");
            QFilter statusFilter = new QFilter("ysq_data_status", "!=", RoborDataStatusEnums.RUNNING.getCode());
            DynamicObject[] models =
                    BusinessDataServiceHelper.load(
                            "ysq_rpa_agent",
                            YsqAgentConstant.selAllFileds(),
                            new QFilter[]{typeFilter, statusFilter}
                    );
            for (DynamicObject model : models) {
                AgentDTO agentDTO = new AgentDTO(
                        model.getLong("id"),
                        model.getString("ysq_agent_alias")
                );
                list.add(agentDTO);
            }
        }
        // For example, one license and two idle agents end with code 5002, while three licenses
        // with one still remaining give single false, hasLic true and an empty list. A negative
        // total leaves single unset.
        if (totalLic == 1) {
            if (list.size() > 1) {
                return CustomApiResult.success(ISearchCustomApiResultVO.fail("服务器出错", 5002));
            }
            res.setSingle(true);
        } else if (totalLic > 1) {
            res.setSingle(false);
        }
        res.setHasLic(remain);
        res.setAgentList(list);
        return CustomApiResult.success(ISearchCustomApiResultVO.success(res));
    }

    @ApiGetMapping(value = "/std-robot/agent/unbind", desc = "解绑机器人")
    public CustomApiResult<ISearchCustomApiResultVO> unbindAgent(@ApiParam("机器人id") Long agentId) {
        if (!UserUtils.validApiPermission()) {
            return CustomApiResult.fail("-3", ResManager.loadKDString(
                    "该用户没有使用RPA接口的权限，请联系系统管理员", "ValidateLoginLicenseController", "rpac-rpacp-webapi"));
        }
        if (agentId == null) {
            return CustomApiResult.success(ISearchCustomApiResultVO.fail("参数机器人id为空", 1));
        }
        DynamicObject dynamicObject = null;
        // Any failure while loading the id is reported as a missing terminal.
        try {
            dynamicObject = BusinessDataServiceHelper.loadSingle(agentId, "ysq_rpa_agent");
        } catch (Exception e) {
            return CustomApiResult.success(ISearchCustomApiResultVO.fail("解绑失败,不存在此终端", 1));
        }

        new AgentChangeTask().doTask();
        //判断终端是否正在运行 true 不可解绑
        QFilter typeFilter = new QFilter("ysq_agent_type", "=", "standardRobot");
        // A match on id, type and RUNNING status blocks the unbind; an agent of another type is
        // not checked here.
        QFilter statusFilter = new QFilter("ysq_data_status", "=", RoborDataStatusEnums.RUNNING.getCode());
        QFilter idFilter = new QFilter("id", "=", agentId);
        DynamicObject[] models = BusinessDataServiceHelper.load("ysq_rpa_agent", YsqAgentConstant.selAllFileds(), new QFilter[]{idFilter, typeFilter, statusFilter});
        if (models.length > 0) {
            return CustomApiResult.success(ISearchCustomApiResultVO.fail("解绑失败,此终端正在运行中", 1));
        }
        // The token is evicted from the cache before the record is deleted, so no cached entry for
        // it outlives the stored agent.
        String commtoken = dynamicObject.get("ysq_comm_token").toString();
        if (StringUtils.isNotBlank(commtoken)) {
            robotCache.remove(commtoken);
        }

        QFilter qFilter = new QFilter("id", "=", agentId);
        // Deletion is by id alone, without the type filter used in the running check above.
        DeleteServiceHelper.delete("ysq_rpa_agent", new QFilter[]{qFilter});
        return CustomApiResult.success(ISearchCustomApiResultVO.ok());
    }

    private void changeStatus() {
        // Takes one pending change from the ROBOT_STATUS_MODIFY_H queue; its counter is raised
        // before the limit check, so each pop counts as an attempt.
        AgentChangeBean cacheBean = redisCache.pop(RedisKeyItemsEnums.ROBOT_STATUS_MODIFY_H.getKey(), AgentChangeBean.class);
        Long agentId = cacheBean.getAgentId();
        Date lastHeartTime = cacheBean.getLastHeartTime();
        String dataStatus = cacheBean.getDataStatus();
        cacheBean.addFailedTimes();
        int failedTimes = cacheBean.getFailedTimes();
        boolean saved = false;
        try {
            // Past the limit the change is dropped: returning here skips the save, and finally
            // does not re-queue because its own condition fails too. For example, a counter of 10
            // read after addFailedTimes is still tried, while 11 is discarded.
            if (failedTimes>MAX_FAILED_TIMES){
                //TODO 失败记录
                return;
            }
            DynamicObject agentObj = BusinessDataServiceHelper.loadSingle(
                    agentId,
                    "ysq_rpa_agent",
                    YsqAgentConstant.selAllFileds()
            );
            agentObj.set("ysq_data_status", dataStatus);
            agentObj.set("ysq_last_heart_time", lastHeartTime);
            SaveServiceHelper.save(new DynamicObject[]{agentObj});
            // The cache entry keyed by the agent's token is rebuilt from the saved record, so it
            // matches what was written.
            this.robotCache.put(agentObj.getString("ysq_comm_token"),new CdaAgentVO().fromDynamicObject(agentObj));
            saved=true;
        } catch (Exception e){
            // the bean is pushed back to the queue in finally for a retry
        } finally {
            // A failed load or save leaves saved false, so the bean goes to the tail of the queue
            // with its raised counter for a later attempt.
            if (failedTimes<=MAX_FAILED_TIMES && !saved){
                redisCache.rightPush(RedisKeyItemsEnums.ROBOT_STATUS_MODIFY_H.getKey(), SerializationUtils.toJsonString(cacheBean));
            }
        }
    }
}
