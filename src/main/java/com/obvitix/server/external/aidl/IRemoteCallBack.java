/*
 * Carries one call, callBack with a LewaMessage, across processes. The Proxy writes the message
 * behind a presence flag and transacts. Stub.onTransact rebuilds the message and calls the
 * subclass that implements callBack. The side that receives messages extends Stub, and the side
 * that sends them wraps the binder with asInterface.
 */
package com.obvitix.server.external.aidl;

import android.os.IBinder;
import android.os.RemoteException;

import com.obvitix.server.external.data.LewaMessage;

/**
 * Binder contract through which the account service answers a LewaMessage sent to it.
 */
public interface IRemoteCallBack extends android.os.IInterface {
    public void callBack(LewaMessage message) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.obvitix.server.external.aidl.IRemoteCallBack {

        /**
         * Sent as the interface token with every call and checked by enforceInterface on arrival;
         * both processes must use this exact string.
         */
        private static final java.lang.String DESCRIPTOR = "com.obvitix.server.external.aidl.IRemoteCallBack";

        /**
         * The only code is FIRST_CALL_TRANSACTION, which is 1; Proxy and Stub must agree on it.
         */
        static final int TRANSACTION_callBack = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering lets queryLocalInterface return this object, so asInterface skips
            // parcelling within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.obvitix.server.external.aidl.IRemoteCallBack asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.obvitix.server.external.aidl.IRemoteCallBack))) {
                return ((com.obvitix.server.external.aidl.IRemoteCallBack) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_callBack: {
                    data.enforceInterface(DESCRIPTOR);
                    // A flag of 0 means the sender passed null, so callBack has to handle a null
                    // message.
                    LewaMessage _arg0 = (0 != data.readInt()) ? LewaMessage.CREATOR.createFromParcel(data) : null;
                    this.callBack(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.obvitix.server.external.aidl.IRemoteCallBack {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void callBack(LewaMessage message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null message goes as flag 0 alone; otherwise flag 1 is written, followed
                    // by the message body.
                    if ((message != null)) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make the call two-way, so the caller's thread waits until callBack
                    // has returned on the receiving side, and a slow handler slows the caller too.
                    mRemote.transact(Stub.TRANSACTION_callBack, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both Parcels return to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
