/*
 * Immutable pair of an agent id and alias, used in ValidationVO's list of agents that can be
 * chosen.
 */
package ysq.rpac.rpamc.common.model.dto;

/**
 * 机器人（id 与别名）
 */
public class AgentDTO {
    private final Long id;
    private final String alias;

    public AgentDTO(Long id, String alias) {
        this.id = id;
        this.alias = alias;
    }

    public Long getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }
}
