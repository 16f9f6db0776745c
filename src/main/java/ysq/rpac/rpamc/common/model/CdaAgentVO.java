/*
 * Carries one agent row between the ysq_rpa_agent entity and the API layer. fromDynamicObject
 * fills the seven fields from a loaded row and buildDynamicObject goes the other way, so the same
 * seven entity fields appear in both and in YsqAgentConstant.selAllFileds. RobotCache stores
 * instances of this class and returns the same object to each caller, so a setter call changes
 * what later cache hits see.
 */
package ysq.rpac.rpamc.common.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 机器人（ysq_rpa_agent）
 */
public class CdaAgentVO {
    private Long fid;
    private String agentAlias;
    private String agentType;
    private String dataStatus;
    private String commToken;
    private Long orgFid;
    private Date lastHeartTime;

    /**
     * Returns this so a new instance can be filled and used in one expression, as in new
     * CdaAgentVO().fromDynamicObject(row); the row must have been loaded with all seven fields.
     */
    public CdaAgentVO fromDynamicObject(DynamicObject agent) {
        this.fid = agent.getLong("id");
        this.agentAlias = agent.getString("ysq_agent_alias");
        this.agentType = agent.getString("ysq_agent_type");
        this.dataStatus = agent.getString("ysq_data_status");
        this.commToken = agent.getString("ysq_comm_token");
        this.orgFid = agent.getLong("ysq_org_id");
        this.lastHeartTime = agent.getDate("ysq_last_heart_time");
        return this;
    }

    public DynamicObject buildDynamicObject() {
        // Creates a fresh object rather than loading one; the id set below carries the key of the
        // row it stands for.
        DynamicObject agent = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_agent");
        agent.set("id", fid);
        agent.set("ysq_agent_alias", agentAlias);
        agent.set("ysq_agent_type", agentType);
        agent.set("ysq_data_status", dataStatus);
        agent.set("ysq_comm_token", commToken);
        agent.set("ysq_org_id", orgFid);
        agent.set("ysq_last_heart_time", lastHeartTime);
        return agent;
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getAgentAlias() {
        return agentAlias;
    }

    public void setAgentAlias(String agentAlias) {
        this.agentAlias = agentAlias;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    public String getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(String dataStatus) {
        this.dataStatus = dataStatus;
    }

    public String getCommToken() {
        return commToken;
    }

    public void setCommToken(String commToken) {
        this.commToken = commToken;
    }

    public Long getOrgFid() {
        return orgFid;
    }

    public void setOrgFid(Long orgFid) {
        this.orgFid = orgFid;
    }

    public Date getLastHeartTime() {
        return lastHeartTime;
    }

    public void setLastHeartTime(Date lastHeartTime) {
        this.lastHeartTime = lastHeartTime;
    }
}
