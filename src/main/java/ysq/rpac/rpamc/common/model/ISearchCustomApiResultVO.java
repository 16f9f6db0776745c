/*
 * Holds the code, message and payload that the API returns; success and ok set code 0 and message
 * "success", while fail stores whatever code and message it is given and leaves the result null.
 */
package ysq.rpac.rpamc.common.model;

/**
 * 接口返回结果：code 为 0 表示成功，其他为失败编码
 */
public class ISearchCustomApiResultVO {
    private int code;
    private String msg;
    /**
     * Untyped payload: in the service helpers here it is a saved primary key, a field map, a
     * delete count or a JSON object.
     */
    private Object result;

    public static ISearchCustomApiResultVO success(Object result) {
        ISearchCustomApiResultVO vo = ok();
        vo.setResult(result);
        return vo;
    }

    public static ISearchCustomApiResultVO ok() {
        ISearchCustomApiResultVO vo = new ISearchCustomApiResultVO();
        vo.setCode(0);
        vo.setMsg("success");
        return vo;
    }

    public static ISearchCustomApiResultVO fail(String msg, int code) {
        ISearchCustomApiResultVO vo = new ISearchCustomApiResultVO();
        vo.setCode(code);
        vo.setMsg(msg);
        return vo;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
