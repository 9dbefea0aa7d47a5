/*
 * Lazily creates one shared instance, using double-checked locking on a volatile field, and passes
 * the end-of-offline-message callback on to each non-null handler in its list.
 */
package com.evtanix.imsdk.msg.persistence.handler;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AllCmdMsgHandler implements OfflineCmdMsgInterface{

    /**
     * Volatile, so a thread that sees the field non-null without taking the lock also sees a fully
     * built instance.
     */
    private static volatile AllCmdMsgHandler sInstance;

    private List<OfflineCmdMsgInterface> mOfflineCmdHandlerList = new ArrayList<>();

    public static AllCmdMsgHandler get() {
        if (sInstance == null) {
            synchronized (AllCmdMsgHandler.class) {
                if (sInstance == null) {
                    sInstance = new AllCmdMsgHandler();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onOfflineMsgDealEnd(Context context) {
        for (OfflineCmdMsgInterface ocmi : mOfflineCmdHandlerList) {
            if (ocmi != null) {
                ocmi.onOfflineMsgDealEnd(context);
            }
        }
    }


}
