/*
 * Holds the job status code for a pending job, whose code is the text "0".
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 任务状态
 */
public enum RpaJobStatusEnums {
    /** 待处理 */
    PENDING("0");

    private final String code;

    RpaJobStatusEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
