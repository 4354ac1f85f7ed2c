package com.seltaren.universal.foundation.debugging;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wrapper class that adds Parcel support to an ECResult.
 *
 */
public class ECResultParcel implements Parcelable
{
    private ECResult _code;
    
    /** Create the object */
    public ECResultParcel()
    {
        // Wraps the shared eNoError constant (code 2000), not a new object.
        _code = ECError.eNoError;
    }
    
    /** Create the object with result code. */
    public ECResultParcel(int code)
    {
        _code = new ECResult(code);
    }
    
    public ECResultParcel(ECResult arg)
    {
        // arg is stored as given; if it is null, code() and writeToParcel throw
        // NullPointerException.
        _code = arg;
    }

    // ---------------------------------------------------------------
    /** Used to re-create the object */
    ECResultParcel(Parcel in)
    {
        readFromParcel(in);
    }
    
    // ---------------------------------------------------------------
    /** Returns the wrapped result code. */
    public int code()
    {
        return _code.code();
    }
    
    // ---------------------------------------------------------------
    public ECResult result()
    {
        return _code;
    }

    // ---------------------------------------------------------------
    /** Parcelable boilerplate */
    @Override
    public int describeContents()
    {
        // 0 because no file descriptors are written to the parcel.
        return 0;
    }
    
    // ---------------------------------------------------------------
    /** Parcelable boilerplate -- write the data */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the int crosses the parcel. The receiver gets a plain ECResult, never an ECError
        // instance, so it must compare by code().
        dest.writeInt(_code.code());
    }
    
    // ---------------------------------------------------------------
    /** Parcelable boilerplate -- called by constructor method */
    public void readFromParcel(Parcel in)
    {
        _code = new ECResult(in.readInt());
    }

    // ---------------------------------------------------------------
    /** Parcelable boilerplate */
    public static final Parcelable.Creator<ECResultParcel> CREATOR =
            new Parcelable.Creator<ECResultParcel>()
            {
                @Override
                public ECResultParcel createFromParcel(Parcel in)
                {
                    // Reads the single int written by writeToParcel.
                    return new ECResultParcel(in.readInt());
                }

                @Override
                public ECResultParcel[] newArray(int size)
                {
                    return new ECResultParcel[size];
                }
            };
}
