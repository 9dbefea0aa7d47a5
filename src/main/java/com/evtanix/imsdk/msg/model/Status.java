/*
 * Wraps a connection status code, with -1 as the default, and an optional cause. Only the code is
 * parceled, so a Status rebuilt from a parcel has a null throwable.
 */
package com.evtanix.imsdk.msg.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * IM-状态
 */
public class Status implements Parcelable, Serializable {
    private int code = -1;
    private Throwable throwable = null;

    public Status(int code, Throwable throwable) {
        this.code = code;
        this.throwable = throwable;
    }

    protected Status(Parcel in) {
        code = in.readInt();
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            return new Status(in);
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
    }

    public int getCode() {
        return code;
    }

    /**
     * Two codes, 10002 and 20002, count as connected.
     */
    public boolean isConnected() {
        return getCode() == 10002 || getCode() == 20002;
    }

    /**
     * 10001 and 20001 count as connecting; any other code, such as -1, counts as neither
     * connecting nor connected.
     */
    public boolean isConnecting() {
        return getCode() == 10001 || getCode() == 20001;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Status{" +
                "code=" + code +
                ", throwable=" + throwable +
                '}';
    }
}
