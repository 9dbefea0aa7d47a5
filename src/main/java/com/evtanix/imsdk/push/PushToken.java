/*
 * The no-argument constructor leaves type and token as empty strings, while the two-argument
 * constructor and the setters store whatever they are given, null included.
 */
package com.evtanix.imsdk.push;

/**
 * 设备push服务信息: push类型 (如 "huawei", "xiaomi") 和该服务给出的 token; 空串表示不注册push
 */
public class PushToken {
    private String pushType = "";
    private String pushToken = "";

    public PushToken() {
    }

    public PushToken(String pushType, String pushToken) {
        this.pushType = pushType;
        this.pushToken = pushToken;
    }

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }
}
