/*
 * Lists the four queue item status codes kept in ysq_status; updateQueueItem accepts only these
 * codes.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 数据项状态
 */
public enum ItemQueueStatusEnums {
    NEW("0"), RUNNING("1"), SUCC("2"), FAIL("3");

    private final String code;

    ItemQueueStatusEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
