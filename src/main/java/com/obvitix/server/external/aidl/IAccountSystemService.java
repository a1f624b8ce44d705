/*
 * Defines the cross-process calls to the account service and both ends of each call. Proxy turns a
 * call into a Parcel and sends it through the remote binder. Stub.onTransact reads that Parcel
 * back and calls the subclass that implements the interface in the service's process. Calls are
 * matched by their TRANSACTION_ codes, so the two sides work together only while they agree on
 * those numbers, the descriptor and the order in which arguments and results are written. Every
 * call passes the caller's channel string first and blocks until the reply arrives.
 */
package com.obvitix.server.external.aidl;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.obvitix.server.external.data.LewaMessage;

import java.util.List;

/**
 * Binder contract of the account service, which lives in another app. Every call names the
 * caller's channel (its package name) first; send hands a request over and its reply comes back
 * through the message's IRemoteCallBack.
 */
public interface IAccountSystemService extends android.os.IInterface {
    /**
     * The IConnect crosses as a binder reference rather than by value, so the receiver gets a
     * handle on an object that lives in the caller's process.
     */
    public void connect(String channel, IConnect connect) throws RemoteException;
    public String getOpenLoginIdL(String channel, String clientid) throws RemoteException;
    public boolean setLewaUidAndTokenL(String channel, int uid, String token) throws RemoteException;
    public boolean kickUserL(String channel) throws RemoteException;
    public int getPUIDL(String channel) throws RemoteException;
    public String getOpenDeviceIdL(String channel, String clientid) throws RemoteException;
    public Intent getAccountLaunchIntentL(String channel) throws RemoteException;
    public Intent getAccountViewIntentL(String channel) throws RemoteException;
    public Intent getAccountAuthorizeIntentL(String channel, String clientId, boolean fullScreen) throws RemoteException;
    public Intent getOffLineIntentL(String channel) throws RemoteException;
    /**
     * The message may be null; it crosses behind a presence flag, and the Stub then hands null to
     * the implementation.
     */
    public boolean send(String channel, LewaMessage message) throws RemoteException;
    public String getSavedLewaAccountUserInfo(String channel) throws RemoteException;
    public String getSavedLewaAccountAddress(String channel, int addressid) throws RemoteException;
    public String getSavedImagePath(String channel, String url) throws RemoteException;
    /**
     * A null list from the service survives the trip as null, so callers have to handle both null
     * and an empty list.
     */
    public List<String> getConnectedChannel(String channel) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.obvitix.server.external.aidl.IAccountSystemService {

        /**
         * Written first into every request, checked by enforceInterface on arrival, and used as
         * the key under which the Stub registers itself for lookup in its own process; both
         * processes must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.obvitix.server.external.aidl.IAccountSystemService";

        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1, so connect is 1, send is 11 and
         * getConnectedChannel is 15. Proxy sends these codes and onTransact switches on them, so
         * both processes must number the methods the same way. A new method goes at the end,
         * because inserting one shifts every later code.
         */
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getOpenLoginIdL = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setLewaUidAndTokenL = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_kickUserL = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getPUIDL = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getOpenDeviceIdL = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getAccountLaunchIntentL = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getAccountViewIntentL = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getAccountAuthorizeIntentL = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getOffLineIntentL = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getSavedLewaAccountUserInfo = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getSavedLewaAccountAddress = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getSavedImagePath = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getConnectedChannel = IBinder.FIRST_CALL_TRANSACTION + 14;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object, and
            // asInterface relies on that to skip parcelling within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.obvitix.server.external.aidl.IAccountSystemService asInterface(android.os.IBinder obj) {
            // A null binder, for example one from a bind that failed, gives null rather than a
            // Proxy.
            if ((obj == null)) {
                return null;
            }
            // In the service's own process the binder is this Stub, so calls become ordinary
            // method calls and no Parcel is built.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.obvitix.server.external.aidl.IAccountSystemService))) {
                return ((com.obvitix.server.external.aidl.IAccountSystemService) iin);
            }
            // Any other binder is wrapped in a Proxy without checking its descriptor. A binder for
            // a different interface is only refused when its first transaction reaches
            // enforceInterface on the far side.
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Runs in the service's process for each incoming call. The reads in each case must
            // mirror the Proxy's writes in number, type and order, because a Parcel carries no
            // field names.
            switch (code) {
                // The framework sends this code to ask for the descriptor. It carries no interface
                // token, so it is answered before any enforceInterface runs.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_connect: {
                    // enforceInterface reads the token the Proxy wrote with writeInterfaceToken
                    // and throws SecurityException when it names another interface. A request
                    // meant for a different contract is therefore refused before any argument is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The callback arrives as a strong binder reference and is wrapped back into
                    // an IConnect before the implementation sees it.
                    IConnect _arg1 = IConnect.Stub.asInterface(data.readStrongBinder());
                    this.connect(_arg0, _arg1);
                    // writeNoException writes the header that the Proxy's readException consumes
                    // first; a result may only be written after it.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getOpenLoginIdL: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _result = this.getOpenLoginIdL(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setLewaUidAndTokenL: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    boolean _result = this.setLewaUidAndTokenL(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // Booleans cross as ints, true as 1 and false as 0, and the Proxy treats any
                    // nonzero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_kickUserL: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = this.kickUserL(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getPUIDL: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _result = this.getPUIDL(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getOpenDeviceIdL: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _result = this.getOpenDeviceIdL(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getAccountLaunchIntentL: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    Intent _result = this.getAccountLaunchIntentL(_arg0);
                    reply.writeNoException();
                    // A leading int marks presence. A 1 is followed by the Intent; a 0 stands for
                    // null and nothing follows, and the Proxy turns that back into null.
                    if (_result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is
                        // being written as a return value rather than as an argument.
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getAccountViewIntentL: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    Intent _result = this.getAccountViewIntentL(_arg0);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getAccountAuthorizeIntentL: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // fullScreen arrives as 0 or 1; any nonzero int reads as true.
                    boolean _arg2 = (0 != data.readInt());
                    Intent _result = this.getAccountAuthorizeIntentL(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getOffLineIntentL: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    Intent _result = this.getOffLineIntentL(_arg0);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_send: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The message is rebuilt through LewaMessage.CREATOR only when the presence
                    // flag is nonzero. A flag of 0 passes null to send, so implementations must
                    // accept a null message.
                    LewaMessage _arg1 = (0 != data.readInt()) ? LewaMessage.CREATOR.createFromParcel(data) : null;
                    boolean _result = this.send(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getSavedLewaAccountUserInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _result = this.getSavedLewaAccountUserInfo(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getSavedLewaAccountAddress: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // addressid crosses unchanged as an int, and no range check is made here, so
                    // any value, negative ones included, reaches the implementation.
                    int _arg1 = data.readInt();
                    String _result = this.getSavedLewaAccountAddress(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getSavedImagePath: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _result = this.getSavedImagePath(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getConnectedChannel: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    List<String> _result = this.getConnectedChannel(_arg0);
                    reply.writeNoException();
                    // writeStringList records a null list as length -1, which
                    // createStringArrayList on the Proxy side turns back into null. An empty list
                    // arrives as an empty list.
                    reply.writeStringList(_result);
                    return true;
                }
                default: {
                    // Unknown codes go to Binder.onTransact, which answers the framework's own
                    // codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Lives in the caller's process and holds no state except the remote binder. Each method
         * builds a request Parcel, makes a blocking transact and reads the reply.
         */
        private static class Proxy implements com.obvitix.server.external.aidl.IAccountSystemService {
            /**
             * The binder of the service's Stub in the other process; every call goes through it,
             * and asBinder hands it back.
             */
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
            public void connect(String channel, IConnect connect) throws android.os.RemoteException {
                // Both Parcels come from a shared pool and go back to it in the finally block,
                // even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channel);
                    // A null connect is sent as a null binder instead of failing on this side.
                    _data.writeStrongBinder((((connect != null)) ? (connect.asBinder()) : (null)));
                    // Flags 0 make this a two-way call: the calling thread waits until onTransact
                    // on the far side has finished and filled _reply. If the service process has
                    // died, this throws a RemoteException, namely DeadObjectException.
                    mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
                    // readException checks the reply's header and rethrows any exception the
                    // service side recorded in its place.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getOpenLoginIdL(String channel, String clientid) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channel);
                    _data.writeString(clientid);
                    mRemote.transact(Stub.TRANSACTION_getOpenLoginIdL, _data, _reply, 0);
                    _reply.readException();
                    // The result is read inside try because _reply is recycled in finally and must
                    // not be read after that.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setLewaUidAndTokenL(String channel, int uid, String token) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channel);
                    _data.writeInt(uid);
                    _data.writeString(token);
                    mRemote.transact(Stub.TRANSACTION_setLewaUidAndTokenL, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true, matching the 1 or 0 the Stub writes.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean kickUserL(String channel) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channel);
                    mRemote.transact(Stub.TRANSACTION_kickUserL, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getPUIDL(String channel) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channel);
                    mRemote.transact(Stub.TRANSACTION_getPUIDL, _data, _reply, 0);
                    _reply.readException();
                    // The int comes back exactly as the implementation returned it; no value is
                    // reserved here to signal failure.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getOpenDeviceIdL(String channel, String clientid) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channel);
                    _data.writeString(clientid);
                    mRemote.transact(Stub.TRANSACTION_getOpenDeviceIdL, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public Intent getAccountLaunchIntentL(String channel) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                Intent _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channel);
                    mRemote.transact(Stub.TRANSACTION_getAccountLaunchIntentL, _data, _reply, 0);
                    _reply.readException();
                    // The presence flag is read first. Only a nonzero flag is followed by an
                    // Intent, so a null returned by the service comes back here as null.
                    _result = (0 != _reply.readInt()) ? Intent.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public Intent getAccountViewIntentL(String channel) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                Intent _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channel);
                    mRemote.transact(Stub.TRANSACTION_getAccountViewIntentL, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt()) ? Intent.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public Intent getAccountAuthorizeIntentL(String channel, String clientId, boolean fullScreen) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                Intent _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channel);
                    _data.writeString(clientId);
                    // fullScreen travels as 1 or 0 because Parcel has no boolean write used here.
                    _data.writeInt(((fullScreen) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_getAccountAuthorizeIntentL, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt()) ? Intent.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public Intent getOffLineIntentL(String channel) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                Intent _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channel);
                    mRemote.transact(Stub.TRANSACTION_getOffLineIntentL, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt()) ? Intent.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean send(String channel, LewaMessage message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channel);
                    // A null message is sent as flag 0 with no body. Otherwise flag 1 goes first,
                    // followed by the message's own fields, which the Stub rebuilds with
                    // LewaMessage.CREATOR.
                    if ((message != null)) {
                        _data.writeInt(1);
                        // Flags 0 mark the message as an argument rather than a return value.
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_send, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getSavedLewaAccountUserInfo(String channel) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channel);
                    mRemote.transact(Stub.TRANSACTION_getSavedLewaAccountUserInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getSavedLewaAccountAddress(String channel, int addressid) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channel);
                    _data.writeInt(addressid);
                    mRemote.transact(Stub.TRANSACTION_getSavedLewaAccountAddress, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getSavedImagePath(String channel, String url) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channel);
                    _data.writeString(url);
                    mRemote.transact(Stub.TRANSACTION_getSavedImagePath, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public List<String> getConnectedChannel(String channel) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                List<String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channel);
                    mRemote.transact(Stub.TRANSACTION_getConnectedChannel, _data, _reply, 0);
                    _reply.readException();
                    // createStringArrayList builds a new ArrayList from the reply, or returns null
                    // when the service returned null.
                    _result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
