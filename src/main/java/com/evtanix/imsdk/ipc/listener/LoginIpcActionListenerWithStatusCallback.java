/*
 * Runs a login IPC result through two steps: the subclass hook (onSuccessBack or onFailureBack)
 * runs first, and then a Status goes out through the client's persistence onStatusTransmit. That
 * Status carries code 10002 on success, or code 10003 with the exception on failure. Subclasses
 * supply only the two hooks.
 */
package com.evtanix.imsdk.ipc.listener;

import android.os.Bundle;

import com.evtanix.imsdk.HXIMClient;
import com.evtanix.imsdk.ipc.exception.IpcExcption;
import com.evtanix.imsdk.msg.model.Status;
import com.evtanix.imsdk.utils.HXIMLogger;

public abstract class LoginIpcActionListenerWithStatusCallback implements OnIpcActionListener {

	/* (non-Javadoc)
	 * @see com.evtanix.imsdk.ipc.listener.OnIpcActionListener#onSuccess(android.os.Bundle)
	 */
	@Override
	public void onSuccess(Bundle data) {

		HXIMLogger.get().debug("LoginIpcActionListenerWithStatusCallback ------->onSuccess", null);
		// The hook returns before the status is sent, so status observers are reached only after
		// it has run.
		onSuccessBack(data);
		HXIMClient.get().getPersistence()
				.onStatusTransmit(null, new Status(10002, null));
	}

	/* (non-Javadoc)
	 * @see com.evtanix.imsdk.ipc.listener.OnIpcActionListener#onFailure(com.evtanix.imsdk.ipc.exception.IpcExcption)
	 */
	@Override
	public void onFailure(IpcExcption exception) {
		HXIMLogger.get().debug("LoginIpcActionListenerWithStatusCallback ------->onFailure", null);
		onFailureBack(exception);
		HXIMClient.get().getPersistence()
				.onStatusTransmit(null, new Status(10003, exception));
	}

	public abstract void onSuccessBack(Bundle data);

	public abstract void onFailureBack(IpcExcption exception);

}
