/*
 * Gives the field list for loading agent rows; it must include every field
 * CdaAgentVO.fromDynamicObject reads.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * 机器人（ysq_rpa_agent）
 */
public class YsqAgentConstant {

    public static String selAllFileds() {
        return "id,ysq_agent_alias,ysq_agent_type,ysq_data_status,ysq_comm_token,ysq_last_heart_time,ysq_org_id";
    }
}
