package ysq.rpac.rpamc.common.model;

/**
 * 接口公共提示
 */
public class BaseVO {
    /** 通信令牌找不到对应的机器人 */
    public static final String ROBOTNONE = "机器人不存在，请检查通信令牌。";
}
