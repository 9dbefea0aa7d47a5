/*
 * Callback fired once handling of the offline command messages has ended.
 */
package com.evtanix.imsdk.msg.persistence.handler;

import android.content.Context;

/**
 * 离线命令消息处理完成
 */
public interface OfflineCmdMsgInterface {
    void onOfflineMsgDealEnd(Context context);
}
