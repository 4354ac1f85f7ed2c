/*
 * Carries an MVoiceSessionParams across an Android Parcel, but only two of its fields travel: the
 * session correlation key and the comm port list. writeToParcel writes the key as a string, then
 * the port count and each port as ints. readFromParcel reads them back in that same order into a
 * fresh params object, so both sides must change together. Every other field arrives at its
 * constructor default.
 */
package com.seltaren.universal.helpers.voice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MVoiceSessionParamsParcel implements Parcelable {
	private MVoiceSessionParams _params;
	
	public MVoiceSessionParamsParcel() {
		_params = new MVoiceSessionParams();
	}
	
	public MVoiceSessionParamsParcel(Parcel parcel) {
		_params = new MVoiceSessionParams();
		readFromParcel(parcel);
	}
	
	public MVoiceSessionParamsParcel(MVoiceSessionParams params) {
		_params = params;
	}
	
	private void _readArrayList(Parcel parcel, ArrayList<Integer> array) {
		if (null != array) {
			array.clear();
			int size = parcel.readInt();
			for (int ii = 0; ii < size; ++ii) {
				array.add(parcel.readInt());
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private <T> void _writeArrayList(Parcel parcel, ArrayList<T> array) {
		parcel.writeInt(array.size());
		// The elements are cast to Integer whatever T is, so only integer lists can be passed. The
		// count goes first so the reader knows how many values to read.
		for (Integer value : (ArrayList<Integer>) (ArrayList) array) {
			parcel.writeInt(value);
		}
	}
	
	private void readFromParcel(Parcel parcel) {
		_params.conferenceParams.sessionCorrelationKey = parcel.readString();
		_readArrayList(parcel, _params.commParams.ports);
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	public MVoiceSessionParams getParameters() {
		return _params;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(_params.conferenceParams.sessionCorrelationKey);
		_writeArrayList(parcel, _params.commParams.ports);
	}
	
	public static final Parcelable.Creator<MVoiceSessionParamsParcel> CREATOR = new Parcelable.Creator<MVoiceSessionParamsParcel>() {
		@Override
		public MVoiceSessionParamsParcel createFromParcel(Parcel parcel) {
			return new MVoiceSessionParamsParcel(parcel);
		}
		
		@Override
		public MVoiceSessionParamsParcel[] newArray(int size) {
			return new MVoiceSessionParamsParcel[size];
		}
	};
}
