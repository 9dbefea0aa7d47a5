/*
 * Pairs a sent message's id with its conversation id; both are set only through the two-argument
 * constructor.
 */
package com.evtanix.imsdk.msg.model;

/**
 * 执行发送消息后的回调函数的参数类型
 *
 */

public class SendMsgCallBackData {
    private String mMsgId;
    private String cid;

    public SendMsgCallBackData() {}

    public SendMsgCallBackData(String mid, String cid) {
        this.mMsgId = mid;
        this.cid = cid;
    }
}
