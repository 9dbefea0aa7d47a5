/*
 * Parcelable value object that PushManager.bind sends to the service as an intent extra. A Parcel
 * is read back by position, so writeToParcel and CREATOR must list the fields in the same order
 * and with the same types, and a new field needs both edited. The service keys clients by appId,
 * points the connection at ip and port, and addresses callback intents with the receiver action
 * and class name.
 */
package com.evtanix.android.pushservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 接入 push 的客户端 app：appId 和证书、push 服务器地址、用户 uid 和标签，
 * 以及接收回调的 Service（action 和类名）
 */
public class Client implements Parcelable {

    private String appId;

    private String cert;

    private String ip;

    private int port;

    private String uid;

    private String tags;

    /**
     * Travels through the parcel but not through PushManager's preference cache, and has no
     * setter.
     */
    private String extra;

    private String messageReceiverAction;

    private String messageReceiverName;

    /**
     * CREATOR uses this constructor and then fills the fields directly.
     */
    public Client() {

    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getExtra() {
        return extra;
    }

    public String getMessageReceiverAction() {
        return messageReceiverAction;
    }

    public void setMessageReceiverAction(String messageReceiverAction) {
        this.messageReceiverAction = messageReceiverAction;
    }

    public String getMessageReceiverName() {
        return messageReceiverName;
    }

    public void setMessageReceiverName(String messageReceiverName) {
        this.messageReceiverName = messageReceiverName;
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so the value is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(appId);
        parcel.writeString(cert);
        parcel.writeString(ip);
        // The port is written as an int between the strings; createFromParcel calls readInt at the
        // same position.
        parcel.writeInt(port);
        parcel.writeString(uid);
        parcel.writeString(tags);
        parcel.writeString(extra);
        parcel.writeString(messageReceiverAction);
        parcel.writeString(messageReceiverName);
    }

    /**
     * Android finds this field by its name when unparcelling, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<Client> CREATOR = new Creator<Client>() {
        @Override
        public Client[] newArray(int size) {
            return new Client[size];
        }

        @Override
        public Client createFromParcel(Parcel parcel) {
            Client client = new Client();
            client.appId = parcel.readString();
            client.cert = parcel.readString();
            client.ip = parcel.readString();
            client.port = parcel.readInt();
            client.uid = parcel.readString();
            client.tags = parcel.readString();
            client.extra = parcel.readString();
            client.messageReceiverAction = parcel.readString();
            client.messageReceiverName = parcel.readString();
            return client;
        }
    };

}
