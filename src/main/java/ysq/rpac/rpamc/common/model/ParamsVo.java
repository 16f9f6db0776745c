/*
 * Mutable bean for one input parameter of a process package, with six text properties and plain
 * getters and setters. Nothing here validates or defaults them, so paramsRequired and
 * paramsDefValue keep the exact text a caller sets, and any reader must parse them itself.
 */
package ysq.rpac.rpamc.common.model;

/**
 * 流程包输入参数
 */
public class ParamsVo {
    private String paramsName;
    private String paramsType;
    private String paramsDefValue;
    private String paramsDesc;
    /**
     * Kept as text, not a boolean, so its meaning depends on the values callers write.
     */
    private String paramsRequired;
    private String paramsHelp;

    public String getParamsName() {
        return paramsName;
    }

    public void setParamsName(String paramsName) {
        this.paramsName = paramsName;
    }

    public String getParamsType() {
        return paramsType;
    }

    public void setParamsType(String paramsType) {
        this.paramsType = paramsType;
    }

    public String getParamsDefValue() {
        return paramsDefValue;
    }

    public void setParamsDefValue(String paramsDefValue) {
        this.paramsDefValue = paramsDefValue;
    }

    public String getParamsDesc() {
        return paramsDesc;
    }

    public void setParamsDesc(String paramsDesc) {
        this.paramsDesc = paramsDesc;
    }

    public String getParamsRequired() {
        return paramsRequired;
    }

    public void setParamsRequired(String paramsRequired) {
        this.paramsRequired = paramsRequired;
    }

    public String getParamsHelp() {
        return paramsHelp;
    }

    public void setParamsHelp(String paramsHelp) {
        this.paramsHelp = paramsHelp;
    }
}
