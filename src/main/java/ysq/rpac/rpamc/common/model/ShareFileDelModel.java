/*
 * Base of the share file models: file name, up type and job number together pick out one file, and
 * ShareFileServiceHelper.sameFile matches all of that file's versions by these three.
 */
package ysq.rpac.rpamc.common.model;

/**
 * 共享文件：删除参数（文件名、上传方式 user/proc、任务编号）
 */
public class ShareFileDelModel {
    private String fileName;
    private String upType;
    private String jobNo;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUpType() {
        return upType;
    }

    public void setUpType(String upType) {
        this.upType = upType;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }
}
