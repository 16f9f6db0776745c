/*
 * Holds one pending robot status change that AgentChangeTask pops from a Redis list as JSON,
 * writes to the agent record, and pushes back with a raised failure count when the write fails.
 */
package ysq.rpac.rpamc.common.status.agent.model;

import java.util.Date;

/**
 * 机器人状态变更（Redis 队列 ROBOT_STATUS_MODIFY_H 的元素）
 */
public class AgentChangeBean {
    private Long agentId;
    private Date lastHeartTime;
    private String dataStatus;
    /** 已处理失败的次数 */
    private int failedTimes;

    /**
     * Called by the task before each attempt, so a bean first queued with 0 reads 1 on its first
     * try.
     */
    public void addFailedTimes() {
        failedTimes++;
    }

    public Long getAgentId() {
        return agentId;
    }

    public void setAgentId(Long agentId) {
        this.agentId = agentId;
    }

    public Date getLastHeartTime() {
        return lastHeartTime;
    }

    public void setLastHeartTime(Date lastHeartTime) {
        this.lastHeartTime = lastHeartTime;
    }

    public String getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(String dataStatus) {
        this.dataStatus = dataStatus;
    }

    public int getFailedTimes() {
        return failedTimes;
    }

    public void setFailedTimes(int failedTimes) {
        this.failedTimes = failedTimes;
    }
}
