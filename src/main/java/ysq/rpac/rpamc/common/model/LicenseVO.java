/*
 * Immutable holder for a single licence count that is set once in the constructor.
 */
package ysq.rpac.rpamc.common.model;

/**
 * 许可数量
 */
public class LicenseVO {
    /** 通用场景机器人许可数 */
    private final Integer csRobot;

    public LicenseVO(Integer csRobot) {
        this.csRobot = csRobot;
    }

    public Integer getCsRobot() {
        return csRobot;
    }
}
