/*
 * Supplies the field list for config rows: id, key and value.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * 系统配置（ysq_sys_config）
 */
public class YsqSysConfigConstant {

    public static String selAllFileds() {
        return "id,ysq_key,ysq_value";
    }
}
