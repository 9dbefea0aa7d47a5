/*
 * Receives, per peer id, only the messages batchCommitMessage newly stored, with duplicates
 * excluded.
 */
package com.evtanix.imsdk.msg.listener;

import com.evtanix.imsdk.msg.model.Message;

import java.util.List;

/**
 * 批量存入一个会话的消息后回调
 */
public interface BatchCommitMessageCallback {
    void onBatchCommitMessage(String remoteId, List<Message> messageList);
}
