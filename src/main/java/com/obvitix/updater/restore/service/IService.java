/*
 * A binder interface through which a bound client controls the restore run, with the same Stub and
 * Proxy split as ICallback. Stub.onTransact maps each transaction code to one method and writes
 * the reply. Proxy routes every method through call, which packs whatever argument that code
 * needs. Codes are FIRST_CALL_TRANSACTION plus 0 to 5 and are shared by both sides, so a new
 * method needs a new code and a matching branch in both onTransact and call.
 */
package com.obvitix.updater.restore.service;

import android.os.IBinder;
import android.os.RemoteException;

import com.obvitix.updater.restore.ICallback;

/**
 * Binder contract of RestoreService. Registering a callback starts a restore run; cancle stops it;
 * updaterNotification and sendNotification drive its progress and result notifications.
 */
public interface IService extends android.os.IInterface {
    public void registerCallback(ICallback cb) throws RemoteException;
    public void unregisterCallback(ICallback cb) throws RemoteException;
    public void cancle() throws RemoteException;
    public String getPlace() throws RemoteException;
    public void updaterNotification(int count) throws RemoteException;
    public void sendNotification(boolean type) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.obvitix.updater.restore.service.IService {

        private static final java.lang.String DESCRIPTOR = "com.obvitix.updater.restore.service.IService";

        /**
         * Codes start at FIRST_CALL_TRANSACTION, the lowest value open to user calls. Renumbering
         * them changes the protocol both ends must share.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_cancle = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPlace = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_updaterNotification = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_sendNotification = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub when the binder lives in this process, a Proxy otherwise, and
         * null for a null binder.
         */
        public static com.obvitix.updater.restore.service.IService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.obvitix.updater.restore.service.IService))) {
                return ((com.obvitix.updater.restore.service.IService) iin);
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
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a raw binder and is wrapped by
                    // ICallback.Stub.asInterface, so a null binder reaches registerCallback as a
                    // null callback.
                    this.registerCallback(ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancle: {
                    data.enforceInterface(DESCRIPTOR);
                    this.cancle();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPlace: {
                    data.enforceInterface(DESCRIPTOR);
                    // The result is written after the no-exception marker, in the order the Proxy
                    // reads them: readException, then readString.
                    java.lang.String _result = this.getPlace();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_updaterNotification: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int is passed unchanged as the count.
                    this.updaterNotification(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendNotification: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as an int. Any non-zero value is true, which matches the
                    // Proxy's 1 for true and 0 for false.
                    this.sendNotification(0 != data.readInt());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.obvitix.updater.restore.service.IService {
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

            /**
             * Sends one call: a callback binder, an int argument, or nothing, and returns the
             * string answer of getPlace (null for the others).
             */
            private java.lang.String call(int code, ICallback cb, int arg) throws android.os.RemoteException {
                // Both parcels are taken from the pool and recycled in the finally block below.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the two callback codes carry a binder, and only the two notification
                    // codes carry an int. cancle and getPlace send the token alone, so cb and arg
                    // are ignored for them. A null cb writes a null binder.
                    if (code == Stub.TRANSACTION_registerCallback || code == Stub.TRANSACTION_unregisterCallback) {
                        _data.writeStrongBinder(((cb != null)) ? (cb.asBinder()) : (null));
                    } else if (code == Stub.TRANSACTION_updaterNotification || code == Stub.TRANSACTION_sendNotification) {
                        _data.writeInt(arg);
                    }
                    // Flag 0 blocks until the service method has returned and the reply is filled.
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows here any exception the service side wrote into the reply.
                    _reply.readException();
                    // Only the getPlace reply carries a string after the exception marker.
                    return code == Stub.TRANSACTION_getPlace ? _reply.readString() : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(ICallback cb) throws android.os.RemoteException {
                // The int argument has no meaning for callback calls, so 0 is passed.
                call(Stub.TRANSACTION_registerCallback, cb, 0);
            }

            @Override
            public void unregisterCallback(ICallback cb) throws android.os.RemoteException {
                call(Stub.TRANSACTION_unregisterCallback, cb, 0);
            }

            @Override
            public void cancle() throws android.os.RemoteException {
                call(Stub.TRANSACTION_cancle, null, 0);
            }

            @Override
            public java.lang.String getPlace() throws android.os.RemoteException {
                return call(Stub.TRANSACTION_getPlace, null, 0);
            }

            @Override
            public void updaterNotification(int count) throws android.os.RemoteException {
                // The count travels as the int argument and reaches updaterNotification unchanged.
                call(Stub.TRANSACTION_updaterNotification, null, count);
            }

            @Override
            public void sendNotification(boolean type) throws android.os.RemoteException {
                // true becomes 1 and false becomes 0; the Stub turns any non-zero int back into
                // true.
                call(Stub.TRANSACTION_sendNotification, null, type ? 1 : 0);
            }
        }
    }
}
