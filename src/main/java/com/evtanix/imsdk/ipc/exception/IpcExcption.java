/*
 * Checked exception for a failed IPC request, keeping an integer reason code next to the wrapped
 * cause.
 */
package com.evtanix.imsdk.ipc.exception;

/**
 * IPC请求失败, code 为服务端给出的原因码
 */
public class IpcExcption extends Exception {
    private final int code;

    public IpcExcption(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
