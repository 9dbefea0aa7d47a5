/*
 * Reports a file upload's outcome, either the uploaded file's address or an error.
 */
package com.evtanix.imsdk.http.module.callback;

public interface UploadFileCallback {
    /**
     * @param url 文件上传后的地址
     */
    void onUploadSuccess(String url);

    void onError(int errorCode, Exception e);
}
