/*
 * Holds a failed request's code, message and cause. When no cause is given, the constructor makes
 * an Exception from the message, so getException does not return null.
 */
package com.evtanix.imsdk.http;

/**
 * http 请求错误：网络异常时 errorCode 为 -1，否则为 http 状态码
 */
public class HttpError {
    private int errorCode;
    private String errorMessage;
    private Exception exception;

    public HttpError(int errorCode, String errorMessage, Exception exception) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.exception = exception != null ? exception : new Exception(errorMessage);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Exception getException() {
        return exception;
    }
}
