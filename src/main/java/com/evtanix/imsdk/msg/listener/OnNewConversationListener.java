/*
 * Callback handed a Conversation once it has been newly created.
 */
package com.evtanix.imsdk.msg.listener;

import com.evtanix.imsdk.msg.model.Conversation;

public interface OnNewConversationListener {
    void onNewConversation(Conversation conversation);
}
