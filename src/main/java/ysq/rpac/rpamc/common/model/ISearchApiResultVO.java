package ysq.rpac.rpamc.common.model;

import java.util.List;

/**
 * 分页接口返回结果：result 为当前页数据，total 为总条数
 */
public class ISearchApiResultVO extends ISearchCustomApiResultVO {
    private long total;

    public static ISearchApiResultVO success(List<?> result, long total) {
        // Goes through fail with code 0 and message "success", which gives the same code and
        // message as the parent's ok.
        ISearchApiResultVO vo = fail("success", 0);
        vo.setResult(result);
        vo.setTotal(total);
        return vo;
    }

    /**
     * Hides the parent's fail of the same signature, so the result is typed as this subclass.
     */
    public static ISearchApiResultVO fail(String msg, int code) {
        ISearchApiResultVO vo = new ISearchApiResultVO();
        vo.setCode(code);
        vo.setMsg(msg);
        return vo;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
