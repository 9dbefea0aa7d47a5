/*
 * Bound Android service that exposes an AIDL stub. Each incoming onAction is handed to the
 * subclass's onRequest. The subclass answers later through onActionSuccess or onActionFailure,
 * which forward to the one listener a client registered with setListener. onBind also stores the
 * service in a static context, which onDestroy clears, and attaches the file log writer.
 */
package com.evtanix.imsdk.ipc.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.evtanix.imsdk.ipc.IIpcActionListener;
import com.evtanix.imsdk.ipc.IIpcService;
import com.evtanix.imsdk.ipc.exception.IpcExcption;
import com.evtanix.imsdk.utils.HXIMLogger;
import com.evtanix.imsdk.utils.logwriter.LogListenterManager;

/**
 * 基础AIDL服务类
 */
public abstract class IpcService
		extends Service {

	/**
	 * Only one remote listener is held, and each setListener call replaces it; results reported
	 * while it is null are only logged.
	 */
	private IIpcActionListener messageActionListener = null;
	/**
	 * Set on bind and cleared on destroy, so getmContext returns null outside that span.
	 */
	private static Context mContext;

	@Override
	public final IBinder onBind(Intent intent) {

		mContext = this;
		HXIMLogger.get().debug("IpcService:onBind！！！", null);
		//初始化日志文件记录器
		LogListenterManager.addFileWriterListenerToLogUtil();

		// A new stub is made for each bind, yet every stub writes the same listener field, so the
		// latest setListener wins.
		return new MessageServiceImpl();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		HXIMLogger.get().debug("IpcService:onUnbind！！！", null);

		return super.onUnbind(intent);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		mContext = null;
		HXIMLogger.get().debug("IpcService:onDestroy！！！", null);
		super.onDestroy();
	}

	public static Context getmContext() {

		return mContext;
	}

	private class MessageServiceImpl
			extends IIpcService.Stub {

		@Override
		public void onAction(int what, Bundle data)
				throws RemoteException {

			// onRequest returns nothing; the subclass answers with the same what code through
			// onActionSuccess or onActionFailure.
			onRequest(what, data);
		}

		@Override
		public void setListener(IIpcActionListener listener)
				throws RemoteException {

			IpcService.this.messageActionListener = listener;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {

			try {
				return super.onTransact(code, data, reply, flags);
			} catch (Exception e) {
				e.printStackTrace();
				// The caller's reply.readException() rethrows it, as Binder would report it.
				reply.writeException(e);
			}
			// Once the exception is written into the reply, returning true marks the transaction
			// as handled.
			return true;
		}
	}

	protected abstract void onRequest(int what, Bundle data);

	/**
	 * 正确返回
	 */
	protected final void onActionSuccess(int what, Bundle data) {

		HXIMLogger.get().debug("IpcService:onActionSuccess:requestCode=" + what, null);
		if (messageActionListener != null) {
			HXIMLogger.get().debug("IpcService:onActionSuccess:requestCode=" + what + "  messageActionListener is not null", null);
			try {
				messageActionListener.onSuccess(what, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 异常返回
	 */
	protected final void onActionFailure(int what, IpcExcption excption) {

		HXIMLogger.get().debug("IpcService:onActionFailure:requestCode=" + what, excption);
		if (messageActionListener != null) {
			Bundle data = new Bundle();
			// The exception travels serialized under "ipc_exception", so IpcExcption must stay
			// Serializable for the caller to read it back.
			data.putSerializable("ipc_exception", excption);
			try {
				messageActionListener.onFailure(what, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

}
