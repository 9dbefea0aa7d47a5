/*
 * Receives the in-app broadcasts that MessageTransmitter sends and hands each one to
 * MessagePersistence for the client id it carries. onReceive only queues work on a shared
 * single-thread executor. The queued task checks the action, reads "receiver_type" and
 * "receiver_content", and calls one of four protected hooks, so message, update, payload and
 * status events are handled off the main thread, one at a time, in arrival order. onReceive is
 * final, so subclasses change behaviour by overriding the hooks.
 */
package com.evtanix.imsdk.msg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evtanix.imsdk.msg.model.Message;
import com.evtanix.imsdk.msg.model.Status;
import com.evtanix.imsdk.msg.persistence.MessagePersistence;
import com.evtanix.imsdk.utils.HXIMLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *
 * 广播接收器。
 *
 */

public class MessageReceiver extends BroadcastReceiver {

    /**
     * Static, so all receiver instances share one worker thread and their broadcasts queue behind
     * each other.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();


    public static ExecutorService getExecutor(){
        // Recreates the executor only when the field is null; onReceive uses the field directly.
        if(executor == null){
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * 当该广播接收器接收到消息时被调用
     *
     * @param context
     * @param intent
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HXIMLogger.get().debug("MessageReceiver: -------> call onReceive:action=" + intent.getAction(),null);
                // The action is matched against this app's package name, so an intent whose action
                // is built for another package is ignored.
                if (intent.getAction().equals(context.getPackageName() + ".action.MESSAGE_RECEIVER")) {
                    intent.getStringExtra("receiver_id");
                    String uid = intent.getStringExtra("receiver_uid");
                    String type = intent.getStringExtra("receiver_type");
                    String topic = intent.getStringExtra("topic");
                    // Defaults to true when the extra is absent; status broadcasts never set it.
                    boolean remind = intent.getBooleanExtra("receiver_remind", true);
                    // Unknown or missing types fall through every branch, and the broadcast is
                    // dropped with no log entry beyond the debug line above.
                    if ("message".equals(type)) {
                        //消息类型
                        Message msg = intent.getParcelableExtra("receiver_content");
                        // A missing content extra yields null, and the event is skipped rather
                        // than forwarded.
                        if (msg != null) {
                            onMessageReceived(context, uid, topic, msg, remind);
                        }
                    } else if ("message_update".equals(type)) {
                        //更新消息类型
                        Message msg = intent.getParcelableExtra("receiver_content");
                        if (msg != null) {
                            onUpdateMessageReceivedState(context, uid, msg,remind);
                        }
                    }else if("payload".equals(type)){
                        //载荷类型
                        byte[] payload = intent.getByteArrayExtra("receiver_content");

                        if(payload != null){
                            onPayloadReceived(context,uid,topic,payload,remind);
                        }
                    } else if ("connect_status".equals(type)) {
                        //连接状态类型
                        Status status = intent.getParcelableExtra("receiver_content");

                        if(status != null){
                            onStatusReceived(context,uid, status);
                        }
                    }
                }
            }
        });


    }

    /**
     * 当接收到消息时被调用
     *
     * @param context
     * @param uid 当前客户端id
     * @param msg    消息对象
     * @param serverNeedAck 服务器端应答。true：需要手动应答。false：不需要
     */
    protected void onMessageReceived(Context context,String uid, String topic, Message msg,boolean serverNeedAck) {
        // The persistence object is looked up by the broadcast's uid on each call.
        MessagePersistence.get(uid).onMessageTransmit(context,msg,topic,serverNeedAck,false);
    }


    /**
     * 当接收到更新消息时被调用
     *
     * @param context
     * @param uid 当前客户端id
     * @param msg 消息对象
     * @param serverNeedAck 服务器端应答。true：需要手动应答。false：不需要
     */
    protected void onUpdateMessageReceivedState(Context context,String uid, Message msg,boolean serverNeedAck) {
        MessagePersistence.get(uid).onUpdateMessageReceivedState(context,msg,serverNeedAck);
    }




    /**
     * 当连接状态发生改变时被调用
     *
     * @param context
     * @param uid 当前客户端id
     * @param status 状态
     */
    protected void onStatusReceived(Context context, String uid, Status status) {
         MessagePersistence.get(uid).onStatusTransmit(context,status);
    }


    /**
     * 当接收到消息全负载时被调用
     * @param context
     * @param uid 当前客户端id
     * @param payload 消息载荷内容
     * @param serverNeedAck 服务器端应答。true：需要手动应答。false：不需要
     */
    protected void onPayloadReceived(Context context,String uid,String topic,byte[] payload,boolean serverNeedAck){
        // Only the topic and the bytes are forwarded; the ack flag from the broadcast is not
        // passed on.
        MessagePersistence.get(uid).onPayloadTransmit(context,topic,payload);
    }



}
