/*
 * Pairs the name a file is uploaded under with its local path; HttpPost.post reads both to build
 * one part per file.
 */
package com.evtanix.imsdk.http;

/**
 * 上传的文件：上传时的文件名和本地路径
 */
public class HttpFile {
    private String fileName;
    private String filePath;

    public HttpFile(String fileName, String filePath) {
        this.fileName = fileName;
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }
}
