/*
 * Upload request made of the inherited identity and tag fields plus content, which
 * validateUploadVO decodes to check that it is Base64.
 */
package ysq.rpac.rpamc.common.model;

/**
 * 共享文件：上传参数，fileContent 为文件内容的 Base64 编码
 */
public class ShareFileModel extends ShareFileBatchDownModel {
    private String fileContent;

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
}
