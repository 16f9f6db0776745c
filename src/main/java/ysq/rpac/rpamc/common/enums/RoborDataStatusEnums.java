/*
 * Holds the agent status code for a running agent, whose code is the text "2".
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 机器人状态
 */
public enum RoborDataStatusEnums {
    /** 运行中 */
    RUNNING("2");

    private final String code;

    RoborDataStatusEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
