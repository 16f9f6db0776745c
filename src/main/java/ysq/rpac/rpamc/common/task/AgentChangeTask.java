/*
 * Drains the robot status change list in Redis: each popped bean is written into its ysq_rpa_agent
 * record, and the saved record then replaces the robot cached under its comm token. A failed write
 * puts the bean back at the tail with its failure count raised. The loop bound is the list size,
 * read once at the start, so beans pushed back during a run wait for the next call.
 */
package ysq.rpac.rpamc.common.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import ysq.rpac.rpamc.common.cache.RedisCache;
import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.enums.RedisKeyItemsEnums;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.status.agent.model.AgentChangeBean;

/**
 * 把 Redis 队列中的机器人状态变更写入机器人并刷新缓存；失败的放回队尾，失败超过 10 次后丢弃
 */
public class AgentChangeTask {
    private static final Log log = LogFactory.getLog(AgentChangeTask.class);
    private static final int MAX_FAILED_TIMES = 10;
    private final RedisCache redisCache = RedisCache.getInstance();

    /**
     * 处理开始时已在队列中的变更（放回的不在本次重试）
     */
    public void doTask() {
        String key = RedisKeyItemsEnums.ROBOT_STATUS_MODIFY_H.getKey();
        for (long n = redisCache.size(key); n > 0; n--) {
            AgentChangeBean bean = redisCache.pop(key, AgentChangeBean.class);
            // Stops early when the list holds fewer elements than the starting size.
            if (bean == null) {
                return;
            }
            bean.addFailedTimes();
            // Worked example: a bean queued with 9 becomes 10 and is still tried, while one queued
            // with 10 becomes 11 and is logged and dropped.
            if (bean.getFailedTimes() > MAX_FAILED_TIMES) {
                log.warn("机器人状态变更失败次数过多，已丢弃: " + SerializationUtils.toJsonString(bean));
            } else if (!apply(bean)) {
                redisCache.rightPush(key, SerializationUtils.toJsonString(bean));
            }
        }
    }

    /**
     * Returns false instead of throwing for any failure in load, save or cache put, and that false
     * is what drives the requeue.
     */
    private boolean apply(AgentChangeBean bean) {
        try {
            DynamicObject agent = BusinessDataServiceHelper.loadSingle(bean.getAgentId(), "ysq_rpa_agent",
                    YsqAgentConstant.selAllFileds());
            agent.set("ysq_data_status", bean.getDataStatus());
            agent.set("ysq_last_heart_time", bean.getLastHeartTime());
            SaveServiceHelper.save(new DynamicObject[]{agent});
            RobotCache.getInstance().put(agent.getString("ysq_comm_token"), new CdaAgentVO().fromDynamicObject(agent));
            return true;
        } catch (Exception e) {
            log.warn("机器人状态变更失败: " + e.getMessage());
            return false;
        }
    }
}
