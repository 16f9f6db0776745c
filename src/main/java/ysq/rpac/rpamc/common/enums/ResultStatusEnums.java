/*
 * Pairs each failure with a numeric code and a message; queue item failures use the 3000 range and
 * share file failures the 4000 range. toException turns an entry into the KDException that the
 * service helpers throw.
 */
package ysq.rpac.rpamc.common.enums;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 接口失败编码与提示
 */
public enum ResultStatusEnums {
    RPA_QUEUE_NAME_EMPTY(3001, "队列名不能为空"),
    RPA_QUEUE_CONTENT_EMPTY(3002, "数据项内容不能为空"),
    RPA_QUEUE_EMPTY(3003, "队列中没有待处理的数据项"),
    RPA_QUEUE_ITEM_NOEXIST(3004, "数据项不存在"),
    RPA_QUEUE_STATUS_ERROR(3005, "数据项状态不正确"),
    RPA_QUEUE_IDS_EMPTY(3006, "请选择要删除的数据项"),
    RPA_SHARE_FILE_NOEXIST(4001, "文件不存在"),
    RPA_SHARE_FILE_NAME_EMPTY(4002, "文件名不能为空"),
    RPA_SHARE_FILE_CONTENT_EMPTY(4003, "文件内容不能为空"),
    RPA_SHARE_FILE_CONTENT_ERROR(4004, "文件内容不是有效的Base64编码"),
    RPA_SHARE_FILE_UPTYPE_ERROR(4005, "上传方式只能为user或proc"),
    RPA_SHARE_FILE_TAG_OVER(4006, "文件标签最多5个");

    private final int code;
    private final String codeMsg;

    ResultStatusEnums(int code, String codeMsg) {
        this.code = code;
        this.codeMsg = codeMsg;
    }

    public int getCode() {
        return code;
    }

    public String getCodeMsg() {
        return codeMsg;
    }

    /**
     * 该失败的业务异常，编码为数字文本
     */
    public KDException toException() {
        // The int code becomes decimal text for ErrorCode, so RPA_QUEUE_EMPTY yields code "3003"
        // with its message.
        return new KDException(new ErrorCode(String.valueOf(code), codeMsg));
    }
}
