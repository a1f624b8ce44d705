/*
 * Carries one call, showProgress with an int status, across processes. The receiving side extends
 * Stub, and its showProgress runs from onTransact. The sending side wraps the binder with
 * asInterface and calls through Proxy, which parcels the int and waits for the reply. Status
 * values pass through unchanged, and nothing here checks their range.
 */
package com.obvitix.updater.backup;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * Binder contract through which BackupService reports the backup progress to the progress screen.
 */
public interface ICallback extends android.os.IInterface {
    public void showProgress(int status) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.obvitix.updater.backup.ICallback {

        /**
         * Sent as the interface token with every call and checked by enforceInterface; both
         * processes must use this exact string.
         */
        private static final java.lang.String DESCRIPTOR = "com.obvitix.updater.backup.ICallback";

        /**
         * FIRST_CALL_TRANSACTION, which is 1; Proxy and Stub must agree on this code.
         */
        static final int TRANSACTION_showProgress = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Inside the same process this returns the Stub itself; otherwise a Proxy. A null binder
         * gives null.
         */
        public static com.obvitix.updater.backup.ICallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.obvitix.updater.backup.ICallback))) {
                return ((com.obvitix.updater.backup.ICallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Reads must mirror the Proxy's writes in order, because a Parcel carries no field
            // names.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_showProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int goes straight into the call, so any value the sender wrote reaches
                    // showProgress unchanged.
                    this.showProgress(data.readInt());
                    // This is reached only when showProgress returns normally; the Proxy's
                    // readException expects this header first.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.obvitix.updater.backup.ICallback {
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
            public void showProgress(int status) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    // A two-way call: the sender blocks until showProgress on the receiving side
                    // has returned.
                    mRemote.transact(Stub.TRANSACTION_showProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // The reply Parcel and then the request Parcel go back to the pool even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
