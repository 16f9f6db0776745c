/*
 * Singleton that reads the Redis hash mapping each job number to the agent holding it.
 */
package ysq.rpac.rpamc.common.message;

import ysq.rpac.rpamc.common.cache.RedisCache;
import ysq.rpac.rpamc.common.enums.RedisKeyItemsEnums;

/**
 * 已交给机器人的任务（Redis 哈希 ROBOT_PENDING_JOB：任务编号 -> 机器人id）
 */
public class RobotPendingJobProducer {
    private static final RobotPendingJobProducer INSTANCE = new RobotPendingJobProducer();

    private RobotPendingJobProducer() {
    }

    public static RobotPendingJobProducer getInstance() {
        return INSTANCE;
    }

    /**
     * 该任务是否已交给该机器人；agentId 为 null 时，交给任一机器人即可
     */
    public boolean checkHasJob(String jobNo, Long agentId) {
        String holder = RedisCache.getInstance().hashGet(RedisKeyItemsEnums.ROBOT_PENDING_JOB.getKey(), jobNo);
        // The stored agent id is compared as text, so agentId 42 matches only a holder of "42"; a
        // job absent from the hash gives false either way.
        return holder != null && (agentId == null || holder.equals(agentId.toString()));
    }
}
