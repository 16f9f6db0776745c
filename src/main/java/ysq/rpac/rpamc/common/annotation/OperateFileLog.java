/*
 * Declares an annotation with no attributes; its nested enum maps each file download kind to the
 * lowercase code that getType returns.
 */
package ysq.rpac.rpamc.common.annotation;

/**
 * 文件操作日志
 */
public @interface OperateFileLog {

    /** 文件操作类型 */
    enum Type {
        STUDIO_DOWNLOUD("studio_download"),
        AGENT_DOWNLOUD("agent_download");

        private final String type;

        Type(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
