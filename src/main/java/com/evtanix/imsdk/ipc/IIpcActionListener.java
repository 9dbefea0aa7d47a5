/*
 * Binder interface with a Stub and a Proxy. A Proxy turns onSuccess and onFailure into
 * transactions, and Stub.onTransact decodes them and calls the local implementation. Both
 * transactions use the same layout: the interface token, the request code, then a 0 or 1 flag,
 * with the Bundle following only when the flag is 1. The two calls differ only in their
 * transaction code, so they share one branch in onTransact and one send helper in Proxy.
 */
package com.evtanix.imsdk.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface in AIDL style, the way back from IpcService to its client: the result of the
 * request with the given code.
 */
public interface IIpcActionListener extends IInterface
{
    abstract class Stub extends Binder implements IIpcActionListener
    {
        /**
         * Both ends must use the same DESCRIPTOR. writeInterfaceToken and enforceInterface check
         * it, and queryLocalInterface uses it to find a Stub in the same process.
         */
        private static final String DESCRIPTOR = "com.evtanix.imsdk.ipc.IIpcActionListener";
        /**
         * The transaction codes start at FIRST_CALL_TRANSACTION; Proxy.send and onTransact must
         * agree on the order.
         */
        protected static final int TRANSACTION_ONSUCCESS = (IBinder.FIRST_CALL_TRANSACTION);
        protected static final int TRANSACTION_ONFAILURE = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IIpcActionListener asInterface(IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }
            // A binder from the same process returns the Stub itself, so calls go straight to the
            // Java object without parceling; a remote binder is wrapped in a Proxy.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IIpcActionListener))
            {
                return ((IIpcActionListener) iin);
            }
            return new IIpcActionListener.Stub.Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_ONSUCCESS:
                case TRANSACTION_ONFAILURE:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int requestCode = data.readInt();
                    Bundle _arg1;
                    // The flag written by Proxy.send says whether a Bundle follows; a flag of 0
                    // means the implementation receives null.
                    if (0 != data.readInt())
                    {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        _arg1 = null;
                    }
                    // The request code and Bundle are read the same way for both codes; only this
                    // choice tells success from failure.
                    if (code == TRANSACTION_ONSUCCESS)
                    {
                        this.onSuccess(requestCode, _arg1);
                    }
                    else
                    {
                        this.onFailure(requestCode, _arg1);
                    }
                    // Pairs with reply.readException in Proxy.send, so the caller's call returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
                default:
                    break;
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        private static class Proxy implements IIpcActionListener
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public void onSuccess(int requestCode, Bundle data) throws RemoteException
            {
                send(TRANSACTION_ONSUCCESS, requestCode, data);
            }

            @Override
            public void onFailure(int requestCode, Bundle data) throws RemoteException
            {
                send(TRANSACTION_ONFAILURE, requestCode, data);
            }

            /**
             * With flags 0, transact blocks until the other side has handled the call, and
             * readException rethrows any exception it wrote into the reply. Both parcels are
             * recycled in finally, even when transact throws.
             */
            private void send(int transaction, int requestCode, Bundle msg) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(requestCode);
                    if (msg != null)
                    {
                        data.writeInt(1);
                        msg.writeToParcel(data, 0);
                    } else
                        data.writeInt(0);
                    mRemote.transact(transaction, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * 请求成功
     * @param requestCode 请求码
     * @param data 结果数据, 可以为null
     */
    public void onSuccess(int requestCode, Bundle data) throws RemoteException;

    /**
     * 请求失败, data 中 "ipc_exception" 为 IpcExcption
     */
    public void onFailure(int requestCode, Bundle data) throws RemoteException;
}
