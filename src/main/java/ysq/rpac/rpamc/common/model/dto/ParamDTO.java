/*
 * Mutable bean describing one file passed as a process input: the parameter it fills, where the
 * file is stored and its name. All three are plain text with no checks.
 */
package ysq.rpac.rpamc.common.model.dto;

/**
 * 入参文件：参数名称、文件地址、文件名称
 */
public class ParamDTO {
    private String paramName;
    private String filePath;
    private String fileName;

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
