/*
 * Carries one push message as four strings that travel between components in a Parcel, with
 * helpers that parse the JSON text in msg. isResultSuccess reads its CODE field, while
 * getAppIdFromMsg and getPushIdFromMsg pull APPID and ID. An app id found this way is cached in
 * the appId field.
 */
package com.evtanix.android.pushservice.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtanix.android.pushservice.util.PushUtils;

import org.json.JSONObject;

public class PushMessage implements Parcelable {

    private String appId;

    private String uid;

    private String msg;

    private String extraData;

    public PushMessage() {

    }

    /**
     * True only when msg parses as JSON with an integer CODE of 0. A null msg, bad JSON, a missing
     * CODE or any other value gives false; for example, {"CODE":0} gives true and {"CODE":2} gives
     * false.
     */
    public boolean isResultSuccess() {
        boolean result = false;
        if (msg == null) {
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);
            int code = jsonObject.getInt("CODE");
            if (code == 0) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Prefers a non-empty appId field; otherwise it parses APPID from msg and stores it, so later
     * calls skip parsing. With appId unset and msg {"APPID":"a1"}, the first call returns "a1" and
     * sets appId to "a1". Empty or missing values give null.
     */
    public String getAppIdFromMsg() {
        if (!PushUtils.isNullString(appId)) {
            return appId;
        }
        if (msg == null) {
            return null;
        }
        String result = null;
        try {
            JSONObject jsonObject = new JSONObject(msg);
            result = jsonObject.getString("APPID");
            if (!PushUtils.isNullString(result)) {
                appId = result;
                return result;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Parses msg again on every call and returns ID. Gives null when msg is null, unparseable,
     * lacks ID or holds an empty string there.
     */
    public String getPushIdFromMsg() {
        if (msg == null) {
            return null;
        }
        String result = null;
        try {
            JSONObject jsonObject = new JSONObject(msg);
            result = jsonObject.getString("ID");
            if (!PushUtils.isNullString(result)) {
                return result;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public String getAppId() {
        return appId;
    }

    public String getUid() {
        return uid;
    }

    public String getMsg() {
        return msg;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order (appId, uid, msg, extraData) must match the read order in CREATOR, or fields
     * land in the wrong place after unparceling.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(appId);
        parcel.writeString(uid);
        parcel.writeString(msg);
        parcel.writeString(extraData);
    }

    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }

        @Override
        public PushMessage createFromParcel(Parcel parcel) {
            PushMessage message = new PushMessage();
            message.appId = parcel.readString();
            message.uid = parcel.readString();
            message.msg = parcel.readString();
            message.extraData = parcel.readString();
            return message;
        }
    };

}
