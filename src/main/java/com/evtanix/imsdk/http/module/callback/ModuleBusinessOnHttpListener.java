/*
 * Turns network and server failures reported to a business HTTP listener into calls on a
 * BaseRequestCallback, and logs each one first. The class stays abstract, so subclasses supply the
 * other listener callbacks.
 */
package com.evtanix.imsdk.http.module.callback;

import com.evtanix.imsdk.http.HttpError;
import com.evtanix.imsdk.http.business.BusinessOnHttpListener;
import com.evtanix.imsdk.utils.HXIMLogger;

public abstract class ModuleBusinessOnHttpListener extends BusinessOnHttpListener
{
    /**
     * May be null, in which case failures are only logged.
     */
    private BaseRequestCallback mBaseRequestCallback;

    public ModuleBusinessOnHttpListener(BaseRequestCallback requestCallback)
    {
        mBaseRequestCallback = requestCallback;
    }

    @Override
    public void onNetError(HttpError error)
    {
        error.getException().printStackTrace();
        HXIMLogger.get().error("ModuleBusinessOnHttpListener onNetError:thread=" + Thread.currentThread().getName(),
                error.getException());
        if (mBaseRequestCallback != null)
        {
            mBaseRequestCallback.onNetError(error.getErrorCode(), error.getException());
        }
    }

    @Override
    public void onServerError(int errorCode, String error)
    {
        // Logged with a null throwable because a server error carries only a code and a message.
        HXIMLogger.get().error("ModuleBusinessOnHttpListener onServerError:code=" + errorCode + " message=" + error, null);
        if (mBaseRequestCallback != null)
        {
            mBaseRequestCallback.onServerError(errorCode, error);
        }
    }
}
