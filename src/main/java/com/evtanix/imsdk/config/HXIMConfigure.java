/*
 * Holds the SDK's configuration in one process-wide instance: app credentials, the MDM host, port
 * and ssl flag, upload and media addresses, web server urls and behaviour flags, each starting at
 * the default in its field initializer. Callers read values through get() and change them one
 * field at a time with setters, or replace all of them at once with setData. The class is
 * Serializable, so an instance can also be produced by deserialization.
 */
package com.evtanix.imsdk.config;

import java.io.Serializable;

public class HXIMConfigure implements Serializable {

    /*
      App 的id
     */
    private String appId = "";
    /*
      App 的秘钥
     */
    private String appSecret = "";

    /*
      MDM 接口 ip
     */
    private String host = "";
    /*
      MDM 接口端口
     */
    private String port = "";

    /*
      MDM 的接口是否使用 https
     */
    private boolean ssl = false;
    /*
      MDM 上传文件使用的域名
     */
    private String uploadUrl = "";
    /*
      扩展字段
     */
    private String appExt = "";
    /*
      类型 2 ：手机
     */
    private String deviceType = "2";

    /*
    sdk 版本
     */
    private String sdkVersion = "v3";

    /*
      媒体服务器
     */
    private String mediaServer = "";
    /*
      是否使用自签名
     */
    private boolean useSelfSign = true;

    /*
      公共主题的 topic 是否不带上 pa id
     */
    private boolean topicNotWithPA = false;

    /*
      是否接收自己的消息
     */
    private boolean shouldReceiveSelfMsg = true;
    /*
      是否注册推送
     */
    private boolean registerPush = true;

    /**
     * HxKit Web Server Url
     */
    private String appKitWebServerUrl = "";

    /**
     * Sdk Web Server Url
     */
    private String sdkWebServerUrl = "";

    /**
     * volatile makes the instance written inside the lock fully visible to threads that read it
     * through the unsynchronized outer check.
     */
    private static volatile HXIMConfigure ourInstance;

    /**
     * The outer check skips locking once the instance exists; the inner one stops two threads that
     * both saw null from building two instances.
     */
    public static HXIMConfigure get() {
        if (ourInstance == null) {
            synchronized (HXIMConfigure.class) {
                if (ourInstance == null) {
                    ourInstance = new HXIMConfigure();
                }
            }
        }
        return ourInstance;
    }

    /**
     * Private, so apart from deserialization get() is the only shown way to obtain an instance.
     */
    private HXIMConfigure() {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * The port is kept as a string, and neither it nor host is checked or combined here.
     */
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getAppExt() {
        return appExt;
    }

    public void setAppExt(String appExt) {
        this.appExt = appExt;
    }

    /**
     * Defaults to "2", which the field comment marks as a phone.
     */
    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getMediaServer() {
        return mediaServer;
    }

    public boolean isUseSelfSign() {
        return useSelfSign;
    }

    public boolean isTopicNotWithPA() {
        return topicNotWithPA;
    }

    public void setTopicNotWithPA(boolean topicNotWithPA) {
        this.topicNotWithPA = topicNotWithPA;
    }

    public boolean isShouldReceiveSelfMsg() {
        return shouldReceiveSelfMsg;
    }

    public boolean isRegisterPush() {
        return registerPush;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getAppKitWebServerUrl() {
        return appKitWebServerUrl;
    }

    public String getSdkWebServerUrl() {
        return sdkWebServerUrl;
    }

    public void setSdkWebServerUrl(String sdkWebServerUrl) {
        this.sdkWebServerUrl = sdkWebServerUrl;
    }

    /**
     * Copies all sixteen fields from config into this instance, overwriting every current value.
     * mediaServer, useSelfSign, shouldReceiveSelfMsg, registerPush and appKitWebServerUrl have no
     * setters, so this is the only shown way to change them after creation. A null config throws
     * NullPointerException at the first read, before any field has been changed.
     */
    public void setData(HXIMConfigure config) {
        this.appId = config.getAppId();
        this.appSecret = config.getAppSecret();
        this.host = config.getHost();
        this.port = config.getPort();
        this.ssl = config.isSsl();
        this.uploadUrl = config.getUploadUrl();
        this.appExt = config.getAppExt();
        this.deviceType = config.getDeviceType();
        this.mediaServer = config.getMediaServer();
        this.useSelfSign = config.isUseSelfSign();
        this.topicNotWithPA = config.isTopicNotWithPA();
        this.shouldReceiveSelfMsg = config.isShouldReceiveSelfMsg();
        this.registerPush = config.isRegisterPush();
        this.sdkVersion = config.getSdkVersion();
        this.appKitWebServerUrl = config.getAppKitWebServerUrl();
        this.sdkWebServerUrl = config.getSdkWebServerUrl();
    }

    /**
     * Lists appId through mediaServer only; useSelfSign, topicNotWithPA, shouldReceiveSelfMsg,
     * registerPush, sdkVersion and both web server urls are left out of the text.
     */
    @Override
    public String toString() {
        return "HXIMConfigure{" +
                "appId='" + appId + '\'' +
                ", appSecret='" + appSecret + '\'' +
                ", host='" + host + '\'' +
                ", port='" + port + '\'' +
                ", ssl=" + ssl +
                ", uploadUrl='" + uploadUrl + '\'' +
                ", appExt='" + appExt + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", mediaServer='" + mediaServer + '\'' +
                '}';
    }

}
