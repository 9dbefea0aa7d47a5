/*
 * Packs messages, message updates, raw payloads and connection status into broadcast intents for
 * this app's ".action.MESSAGE_RECEIVER" action, which MessageReceiver unpacks. Every intent
 * carries a "receiver_type" that selects the receiver's branch, the sender's uid and a unique
 * "receiver_id", with the content under "receiver_content". Sending requires this app's
 * ".permission.MESSAGE_RECEIVER", so Android delivers only to receivers granted that permission.
 * The message, update and status methods return without sending when the content is null or the
 * uid is null or empty.
 */
package com.evtanix.imsdk.msg.transmitter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evtanix.imsdk.msg.model.Message;
import com.evtanix.imsdk.msg.model.Status;
import com.evtanix.imsdk.utils.HXIMLogger;

import java.util.UUID;

/**
 * 传送消息到广播接收器
 */

public class MessageTransmitter {

    /**
     * The client id stamped on transmitted messages and on every intent this instance sends.
     */
    private String uid;

    /**
     * Builds a new instance on each call; nothing is cached between calls.
     */
    public static MessageTransmitter get(String clientId){
        return new MessageTransmitter(clientId);
    }

    private MessageTransmitter(String uid){
        this.uid = uid;
    }

    /**
     * 传送消息到广播接收器
     *
     * @param context
     * @param msg 消息对象
     * @param serverNeedAck 服务器端应答。true：需要手动应答。false：不需要
     */
    public void transmitMessage(Context context,String topic, Message msg,boolean serverNeedAck) {
        HXIMLogger.get().error("MessageTransmitter:transmitMessage:msgId="+(msg != null ? msg.getMid() : null),null);
        if (msg == null) {
            HXIMLogger.get().error("MessageTransmitter:transmitMessage:message is null>error!",null);
            return;
        }

        if(uid == null ||uid.equals("")){
            HXIMLogger.get().error("MessageTransmitter:transmitMessage:uid is null>error!",null);
            return;
        }

        // Overwrites the caller's Message uid in place before it is parcelled, so the receiving
        // side sees this sender's id.
        msg.setUid(uid);

        // Built from the uid, the current millis and a random UUID: for uid "u1" at millisecond
        // 1234 it is "u1_1234_" followed by the UUID, so two sends in the same millisecond still
        // differ.
        String receiverId = uid+"_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString();
        Intent intent = new Intent(context.getPackageName() + ".action.MESSAGE_RECEIVER");
        intent.putExtra("receiver_type", "message");
        intent.putExtra("receiver_id", receiverId);
        intent.putExtra("receiver_uid", uid);
        intent.putExtra("topic",topic);
        // The ack flag travels as "receiver_remind", which MessageReceiver reads back as
        // serverNeedAck.
        intent.putExtra("receiver_remind", serverNeedAck);

        Bundle bundle = new Bundle();
        bundle.putParcelable("receiver_content", msg);
        // putExtras merges the bundle into the extras already set, so the content sits beside the
        // other keys under "receiver_content".
        intent.putExtras(bundle);

        context.sendBroadcast(intent, context.getPackageName() + ".permission.MESSAGE_RECEIVER");
    }



    /**
     * 传送更新消息至广播接收器
     *
     * @param context
     * @param msg
     */
    public void transmitUpdateMessage(Context context, Message msg,boolean serverNeedAck) {
        if (msg == null) {
            return;
        }

        if(uid == null ||uid.equals("")){
            HXIMLogger.get().error("MessageTransmitter:transmitUpdateMessage:uid is null>error!",null);
            return;
        }

        msg.setUid(uid);

        String receiverId = uid+"_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString();
        Intent intent = new Intent(context.getPackageName() + ".action.MESSAGE_RECEIVER");
        // Update intents carry no "topic" extra, which matches the receiver's update hook, since
        // it takes no topic.
        intent.putExtra("receiver_type", "message_update");
        intent.putExtra("receiver_id", receiverId);
        intent.putExtra("receiver_uid", uid);
        intent.putExtra("receiver_remind", serverNeedAck);

        Bundle bundle = new Bundle();
        bundle.putParcelable("receiver_content", msg);
        intent.putExtras(bundle);

        context.sendBroadcast(intent, context.getPackageName() + ".permission.MESSAGE_RECEIVER");
    }


    /**
     * 传送载荷数据至广播接收器
     * @param context
     * @param topic
     * @param content
     */
    public void transmitPayload(Context context,String topic,byte[] content){
        // The "_p_" marker sets payload ids apart from message ids, for example "u1_p_1234_" plus
        // a UUID.
        String receiverId = uid+"_p_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString();
        Intent intent = new Intent(context.getPackageName() + ".action.MESSAGE_RECEIVER");
        intent.putExtra("receiver_type", "payload");
        intent.putExtra("receiver_id", receiverId);
        intent.putExtra("receiver_uid", uid);
        intent.putExtra("topic",topic);
        intent.putExtra("receiver_remind", true);
        Bundle bundle = new Bundle();
        // Stored as a byte array, which the receiver reads with getByteArrayExtra rather than as a
        // Parcelable.
        bundle.putByteArray("receiver_content", content);
        intent.putExtras(bundle);

        context.sendBroadcast(intent, context.getPackageName() + ".permission.MESSAGE_RECEIVER");
    }

    /**
     * 传送客户端状态变化至广播接收器
     *
     * @param context
     * @param status 连接状态
     */
    public void transmitStatus(Context context, Status status) {
        if (status == null) {
            return;
        }

        if(uid == null ||uid.equals("")){
            HXIMLogger.get().error("MessageTransmitter:transmitStatus:uid is null>error!",null);
            return;
        }

        // Status ids use an "_s_" marker; the intent sets neither topic nor remind, so the
        // receiver's remind default of true applies.
        String receiverId =uid+"_s_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString();
        Intent intent = new Intent(context.getPackageName() + ".action.MESSAGE_RECEIVER");
        intent.putExtra("receiver_type", "connect_status");
        intent.putExtra("receiver_id", receiverId);
        intent.putExtra("receiver_uid" ,uid);

        Bundle bundle = new Bundle();
        bundle.putParcelable("receiver_content", status);
        intent.putExtras(bundle);

        context.sendBroadcast(intent, context.getPackageName() + ".permission.MESSAGE_RECEIVER");
    }


}
