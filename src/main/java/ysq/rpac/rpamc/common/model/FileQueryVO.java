/*
 * Query for the share file list: name, up type, job number and tags come from the inherited
 * setters, while page and size are fixed at construction. pyLoadFile skips page times size rows,
 * so page 2 with size 10 starts at the 21st match.
 */
package ysq.rpac.rpamc.common.model;

/**
 * 共享文件列表查询：页码从0开始
 */
public class FileQueryVO extends ShareFileBatchDownModel {
    private final int page;
    private final int size;

    public FileQueryVO(String fileName, String upType, String jobNo, int page, int size, String fileTag) {
        setFileName(fileName);
        setUpType(upType);
        setJobNo(jobNo);
        setFileTag(fileTag);
        this.page = page;
        this.size = size;
    }

    public int getPage() {
        return page;
    }

    public int getSize() {
        return size;
    }
}
