/*
 * Result of the login licence check, with two Boolean flags and the list of agents the user may
 * choose. The flags are wrappers that may be null, so a caller must not unbox them unchecked.
 */
package ysq.rpac.rpamc.common.model.dto;

import java.util.List;

/**
 * 登录许可验证结果
 */
public class ValidationVO {
    /** 是否只有一个许可 */
    private Boolean single;
    /** 是否还有剩余许可 */
    private Boolean hasLic;
    /** 可选的未运行机器人 */
    private List<AgentDTO> agentList;

    public Boolean getSingle() {
        return single;
    }

    public void setSingle(Boolean single) {
        this.single = single;
    }

    public Boolean getHasLic() {
        return hasLic;
    }

    public void setHasLic(Boolean hasLic) {
        this.hasLic = hasLic;
    }

    public List<AgentDTO> getAgentList() {
        return agentList;
    }

    public void setAgentList(List<AgentDTO> agentList) {
        this.agentList = agentList;
    }
}
