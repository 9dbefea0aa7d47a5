/*
 * Builds and classifies MQTT-style topic strings: broker connect and disconnect notices for a user
 * id, message topics, and a wildcard subscription for a user's own messages. The global configure
 * object supplies the app id and ext and decides whether a "$PA" segment goes into message topics.
 */
package com.evtanix.imsdk.topic;

import android.text.TextUtils;

import com.evtanix.imsdk.config.HXIMConfigure;
import com.evtanix.imsdk.protocol.clientid.ClientId;

public class CreateTopic {
    public static String getStateConnectNoticeTopic(String uid){
        // The first ClientId field and the broker segment are both "+", the MQTT single-level
        // wildcard, so the filter does not fix a value in those positions.
        ClientId clientId = new ClientId("+",HXIMConfigure.get().getAppId(),HXIMConfigure.get().getAppExt(),uid);
        return "$SYS/brokers/+/clients/"+clientId.createClientIdStr()+ "/connected";
    }

    public static String getStateDisconnectNoticeTopic(String uid){
        ClientId clientId = new ClientId("+",HXIMConfigure.get().getAppId(),HXIMConfigure.get().getAppExt(),uid);
        return "$SYS/brokers/+/clients/"+clientId.createClientIdStr()+ "/disconnected";
    }

    /**
     * Example: appid "a", channel "c", uid "u", topic "t" gives "$hexin_comm/a/c/u/t", or
     * "$hexin_comm/a/c/$PA/u/t" when the "$PA" segment is on.
     */
    public static String getMsgTopic(String appid,String channel,String uid,String topic) {
        if (HXIMConfigure.get().isTopicNotWithPA()) {
            return "$hexin_comm/" + appid + "/" + channel + "/" + uid + "/" + topic;
        } else {
            return "$hexin_comm/" + appid + "/" + channel + "/$PA/" + uid + "/" + topic;
        }
    }

    /**
     * Each "+" matches exactly one level and the trailing "#" matches all remaining levels.
     */
    public static String getMySelfMessageTopic(String appid, String uid) {
        if (HXIMConfigure.get().isTopicNotWithPA()) {
            return "$hexin_comm/" + appid + "/+/+/" + uid + "/#";
        } else {
            return "$hexin_comm/" + appid + "/+/$PA/+/" + uid + "/#";
        }
    }

    public static boolean isStateChangeTopic(String topic){
        if (TextUtils.isEmpty(topic)) {
            return false;
        }
        // Both parts are required: the broker prefix and a connected or disconnected ending.
        return (topic.contains("$SYS/brokers")&&(topic.endsWith("/connected")||topic.endsWith("/disconnected")));
    }

    public static boolean isStateChageTopicConnect(String topic){
        // "/disconnected" does not contain "/connected", because the slash is followed by "d", so
        // a disconnect topic returns false.
        return (null==topic)?false:topic.contains("/connected");
    }

    public static boolean isHexinSysTopic(String topic){
        return "$hexin_sys".equals(topic);
    }

    public static boolean isPrivateTopicType(String ptopicType) {
        return "private".equals(ptopicType);
    }
}
