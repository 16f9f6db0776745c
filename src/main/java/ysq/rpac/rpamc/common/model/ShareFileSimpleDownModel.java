/*
 * Single download request; only the text "false", in any case, makes queryOneFile select the
 * earliest version.
 */
package ysq.rpac.rpamc.common.model;

/**
 * 共享文件：单个下载参数，isLaster 为 false 时取最早版本，否则取最新版本
 */
public class ShareFileSimpleDownModel extends ShareFileDelModel {
    private String isLaster;

    public String getIsLaster() {
        return isLaster;
    }

    public void setIsLaster(String isLaster) {
        this.isLaster = isLaster;
    }
}
