/*
 * Carries a function name, a string payload and an optional remote callback across a Binder call
 * as a Parcelable. writeToParcel and the Parcel constructor must handle the three values in the
 * same order, or each read picks up the wrong value. CREATOR is what Android uses to rebuild
 * instances from a Parcel.
 */
package com.obvitix.server.external.data;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvitix.server.external.aidl.IRemoteCallBack;

public class LewaMessage implements Parcelable {
	private String function;
	private String stringData;
	private IRemoteCallBack callBack;
	
	public LewaMessage() {
	}

	public LewaMessage(Parcel in) {
		function = in.readString();
		stringData = in.readString();
		// A null callback travels as a null binder and is read back as null; otherwise the binder
		// is wrapped through the AIDL Stub as an IRemoteCallBack.
		IBinder b = in.readStrongBinder();
		callBack = (b != null) ? IRemoteCallBack.Stub.asInterface(b) : null;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(function);
		out.writeString(stringData);
		out.writeStrongBinder((callBack != null) ? callBack.asBinder() : null);
	}

	public static final Parcelable.Creator<LewaMessage> CREATOR = new Parcelable.Creator<LewaMessage>() {
		@Override
		public LewaMessage createFromParcel(Parcel in) {
			return new LewaMessage(in);
		}

		@Override
		public LewaMessage[] newArray(int size) {
			return new LewaMessage[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getStringData() {
		return stringData;
	}

	public void setStringData(String stringData) {
		this.stringData = stringData;
	}

	public IRemoteCallBack getCallBack() {
		return callBack;
	}

	public void setCallBack(IRemoteCallBack callBack) {
		this.callBack = callBack;
	}

}
