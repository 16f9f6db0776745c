/*
 * Resolves a communication token to an agent, with a process-wide cache in front of the database.
 */
package ysq.rpac.rpamc.common.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.model.CdaAgentVO;

/**
 * 机器人服务
 */
public class AgentServiceHelper {

    /**
     * 按通信令牌查找机器人：先查缓存，再查数据库并放入缓存；找不到返回 null
     */
    public static CdaAgentVO checkCommonToken(String token) {
        if (StringUtils.isBlank(token)) {
            return null;
        }
        RobotCache robotCache = RobotCache.getInstance();
        CdaAgentVO agent = robotCache.get(token);
        // A cache hit skips the database, so changes to the row are seen here only after the token
        // is removed from RobotCache.
        if (agent != null) {
            return agent;
        }
        DynamicObject agentObj = BusinessDataServiceHelper.loadSingle("ysq_rpa_agent", YsqAgentConstant.selAllFileds(),
                new QFilter[]{new QFilter("ysq_comm_token", "=", token)});
        // Misses are not cached, so each call with an unknown token queries the database again.
        if (agentObj == null) {
            return null;
        }
        agent = new CdaAgentVO().fromDynamicObject(agentObj);
        robotCache.put(token, agent);
        return agent;
    }
}
