/*
 * Receives a system message as its destination plus raw bytes.
 */
package com.evtanix.imsdk.msg.listener;

public interface OnSystemMessageListener {
    void onSystemMessage(String destination, byte[] payload);
}
