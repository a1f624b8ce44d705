/*
 * Declares a binder interface with three argument-free calls (an online check, logout and login)
 * together with the Stub and Proxy classes that carry them across processes. A service subclasses
 * Stub and implements the three methods. A client passes the IBinder it received to asInterface
 * and gets back either the service object itself or a Proxy. For each call the Proxy writes the
 * interface token, sends a fixed transaction code and reads back an exception marker plus, for
 * onLine, an int. Stub.onTransact checks the token and writes the reply in that same order, so
 * both sides must agree on the descriptor and the codes.
 */
package com.obvitix.server.external.aidl;

import android.os.IBinder;
import android.os.RemoteException;

public interface IConnect extends android.os.IInterface {
    public boolean onLine() throws RemoteException;
    public void logout() throws RemoteException;
    public void login() throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.obvitix.server.external.aidl.IConnect {

        /**
         * Sent as the interface token on every call, and checked by enforceInterface on the
         * receiving side, which throws if the token does not match.
         */
        private static final java.lang.String DESCRIPTOR = "com.obvitix.server.external.aidl.IConnect";

        /**
         * The codes are consecutive offsets from FIRST_CALL_TRANSACTION. Changing them breaks any
         * peer that still sends the old numbers.
         */
        static final int TRANSACTION_onLine = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_logout = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering this object is what lets queryLocalInterface return it directly to
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local object when it lives in this process.
         * Otherwise it wraps the binder in a Proxy that turns each call into a transaction.
         */
        public static com.obvitix.server.external.aidl.IConnect asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.obvitix.server.external.aidl.IConnect))) {
                return ((com.obvitix.server.external.aidl.IConnect) iin);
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
                // Answers a descriptor query without checking a token first.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onLine: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.onLine();
                    // The exception marker has to come before the result because the Proxy calls
                    // readException before it reads anything else.
                    reply.writeNoException();
                    // The boolean travels as an int, and the Proxy reads any nonzero value as
                    // true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_logout: {
                    data.enforceInterface(DESCRIPTOR);
                    this.logout();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_login: {
                    data.enforceInterface(DESCRIPTOR);
                    this.login();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not listed here fall through to the default Binder handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.obvitix.server.external.aidl.IConnect {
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
            public boolean onLine() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking call that waits for the reply parcel to be
                    // filled.
                    mRemote.transact(Stub.TRANSACTION_onLine, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void logout() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_logout, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void login() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
