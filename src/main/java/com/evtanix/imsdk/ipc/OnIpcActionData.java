/*
 * Passes an IPC result on to the caller's listener. It adds the stored message id when that
 * listener is an OnIpcActionListener2, and otherwise forwards the plain result or exception.
 */
package com.evtanix.imsdk.ipc;

import android.os.Bundle;

import com.evtanix.imsdk.ipc.exception.IpcExcption;
import com.evtanix.imsdk.ipc.listener.OnIpcActionListener;
import com.evtanix.imsdk.ipc.listener.OnIpcActionListener2;
import com.evtanix.imsdk.utils.HXIMLogger;

public class OnIpcActionData implements OnIpcActionListener
{
    private OnIpcActionListener mListener;
    /**
     * Passed only to OnIpcActionListener2 callbacks, so the caller can tell which message a result
     * belongs to.
     */
    private String mMessageId;

    public OnIpcActionData(OnIpcActionListener listener, String messageId)
    {
        mListener = listener;
        mMessageId = messageId;
    }

    @Override
    public void onSuccess(Bundle result)
    {
        if (mListener != null) {
            HXIMLogger.get().debug("OnIpcActionData->onSuccess", null);
            // This check must come first, because such a listener also matches the plain interface
            // branch below.
            if (mListener instanceof OnIpcActionListener2) {
                HXIMLogger.get().debug("OnIpcActionData->onSuccess:OnIpcActionListener2", null);
                ((OnIpcActionListener2) mListener).onSuccess(mMessageId, result);
            }else if(mListener instanceof OnIpcActionListener){
                HXIMLogger.get().debug("OnIpcActionData->onSuccess:OnIpcActionListener", null);
                mListener.onSuccess(result);
            }
        }else HXIMLogger.get().error("OnIpcActionData->onSuccess: mListener is null>error!",null);
    }

    @Override
    public void onFailure(IpcExcption exception)
    {
        // Unlike onSuccess, a null listener here drops the failure without logging it.
        if (mListener != null){
            if (mListener instanceof OnIpcActionListener2) {
                ((OnIpcActionListener2) mListener).onFailure(mMessageId, exception);
            }else if(mListener instanceof OnIpcActionListener){
                mListener.onFailure(exception);
            }
        }
    }
}
