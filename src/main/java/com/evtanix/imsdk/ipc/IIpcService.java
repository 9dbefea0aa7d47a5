/*
 * Binder interface for calling an IPC service from another process. Stub runs in the service and
 * unpacks incoming transactions into setListener and onAction, while Proxy runs in the client and
 * packs the same calls into transactions. asInterface picks one of the two for a given binder.
 * Both sides must use the same descriptor and the same argument order, or the call is rejected or
 * its fields are misread.
 */
package com.evtanix.imsdk.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IIpcService extends IInterface
{
    abstract class Stub extends Binder implements IIpcService
    {

        /**
         * Interface token that Proxy writes first and Stub checks on each call, so both processes
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.evtanix.imsdk.ipc.IIpcService";
        /**
         * Transaction codes shared by Proxy and Stub, counting up from FIRST_CALL_TRANSACTION,
         * with a distinct value for each method.
         */
        protected static final int TRANSACTION_SETLISTENER = (IBinder.FIRST_CALL_TRANSACTION);
        protected static final int TRANSACTION_XHSENDMESSAGE = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub()
        {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IIpcService asInterface(IBinder binder) {
            if (binder == null)
            {
                return null;
            }
            // In the service's own process this finds the Stub itself and calls skip Binder.
            // Otherwise it is null, and a Proxy wraps the remote binder.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IIpcService))
            {
                return ((IIpcService) iin);
            }
            return new IIpcService.Stub.Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_SETLISTENER:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a binder and is wrapped back into an
                    // IIpcActionListener, which may be a proxy into the caller's process.
                    IIpcActionListener listener = IIpcActionListener.Stub.asInterface(data.readStrongBinder());
                    setListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_XHSENDMESSAGE:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int type = data.readInt();
                    Bundle _arg1;
                    // A leading 1 means a Bundle follows and 0 means null. For example,
                    // onAction(3, null) sends 3 then 0, and arrives here as type 3 with a null
                    // Bundle.
                    if (0 != data.readInt())
                    {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    }

                    else
                    {
                        _arg1 = null;
                    }
                    this.onAction(type, _arg1);
                    reply.writeNoException();
                    return true;
                }
                default:
                    break;
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        private static class Proxy implements IIpcService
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
            public void setListener(IIpcActionListener listener) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(((listener != null) ? listener.asBinder() : null));
                    // Flags 0 make the call synchronous, so the client thread blocks until the
                    // service's onTransact returns.
                    this.mRemote.transact(TRANSACTION_SETLISTENER, data, reply, 0);
                    // Rethrows here an exception the service wrote into the reply;
                    // writeNoException on the Stub side lets this pass.
                    reply.readException();
                }
                finally
                {
                    // Parcels come from a pool and go back in finally, even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAction(int type, Bundle msg)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    if (msg != null)
                    {
                        data.writeInt(1);
                        msg.writeToParcel(data, 0);
                    } else
                        data.writeInt(0);
                    mRemote.transact(TRANSACTION_XHSENDMESSAGE, data, reply, 0);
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
     * 设置消息回调监听
     * @param listener
     * @throws RemoteException
     */
    public void setListener(IIpcActionListener listener) throws RemoteException;

    /**
     * 执行指定类型的动作
     *
     * @param type
     * @param msg
     * @throws RemoteException
     */
    public void onAction(int type, Bundle msg) throws RemoteException;
}
