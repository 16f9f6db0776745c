/*
 * Holds the Redis key strings that RedisCache callers look up by enum constant instead of by
 * literal.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * Redis 键
 */
public enum RedisKeyItemsEnums {
    /** 机器人状态变更队列（AgentChangeBean） */
    ROBOT_STATUS_MODIFY_H("ysq:robot:status:modify:h"),
    /** 待分发的任务编号队列 */
    JOB_QUEUE("ysq:job:queue"),
    /** 已交给机器人的任务：任务编号 -> 机器人id */
    ROBOT_PENDING_JOB("ysq:robot:pending:job");

    private final String key;

    RedisKeyItemsEnums(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
