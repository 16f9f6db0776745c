/*
 * Adds the tag filter to the file identity fields; ShareFileServiceHelper.tags splits it on commas
 * and drops blank parts.
 */
package ysq.rpac.rpamc.common.model;

/**
 * 共享文件：批量下载参数，文件标签逗号分隔
 */
public class ShareFileBatchDownModel extends ShareFileDelModel {
    private String fileTag;

    public String getFileTag() {
        return fileTag;
    }

    public void setFileTag(String fileTag) {
        this.fileTag = fileTag;
    }
}
