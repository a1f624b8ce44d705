/*
 * Defines the binder protocol for starting and cancelling a backup run across processes. A service
 * extends Stub and implements the two calls, and onTransact unpacks each incoming transaction and
 * calls them. A client turns the service's binder into an IService with asInterface. In the same
 * process it gets the Stub itself; otherwise it gets a Proxy that parcels each call. Proxy and
 * Stub must agree on the descriptor token and on the transaction codes, and both take them from
 * the constants in Stub.
 */
package com.obvitix.updater.backup.service;

import android.os.IBinder;
import android.os.RemoteException;

import com.obvitix.updater.backup.ICallback;

/**
 * Binder contract of BackupService. Registering a callback starts a backup run; cancle stops it.
 */
public interface IService extends android.os.IInterface {
    public void registerCallback(ICallback cb) throws RemoteException;
    public void cancle() throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.obvitix.updater.backup.service.IService {

        private static final java.lang.String DESCRIPTOR = "com.obvitix.updater.backup.service.IService";

        /**
         * The two codes follow each other from FIRST_CALL_TRANSACTION. A new call needs the next
         * free number, used on both sides, because Proxy sends by these constants and Stub
         * dispatches by them.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_cancle = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface hand it straight back to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.obvitix.updater.backup.service.IService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null local interface means the binder is this process's own Stub, so calls
            // reach it directly, without parcels.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.obvitix.updater.backup.service.IService))) {
                return ((com.obvitix.updater.backup.service.IService) iin);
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
                    // Answers the framework's descriptor query with the same token the proxy
                    // writes at the head of each call.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // Rejects a parcel whose leading token is not DESCRIPTOR, so the read below
                    // follows a token written as Proxy.call writes it.
                    data.enforceInterface(DESCRIPTOR);
                    this.registerCallback(ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancle: {
                    data.enforceInterface(DESCRIPTOR);
                    this.cancle();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.obvitix.updater.backup.service.IService {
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

            private void call(int code, ICallback cb) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // cancle sends only the token. registerCallback adds the callback's binder, or
                    // null when cb is null, matching the single readStrongBinder in onTransact.
                    if (code != Stub.TRANSACTION_cancle) {
                        _data.writeStrongBinder(((cb != null)) ? (cb.asBinder()) : (null));
                    }
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows on this side an exception the service put in the reply; after
                    // writeNoException in onTransact there is nothing to throw.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(ICallback cb) throws android.os.RemoteException {
                call(Stub.TRANSACTION_registerCallback, cb);
            }

            @Override
            public void cancle() throws android.os.RemoteException {
                call(Stub.TRANSACTION_cancle, null);
            }
        }
    }
}
