/*
 * Immutable summary of one TagLocationStats evaluation: the proximity state, a color resource, the
 * 0–100 notation score, the read counts over the last five seconds and the last second, and the
 * average RSSI of the last second.
 */
package com.zebra.finditservice;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.Serializable;

class TagLocationResult implements Serializable {
    /**
     * The enum is Parcelable so a state can be written into a Parcel.
     */
    public enum Results implements Parcelable{
        FOUND,
        CLOSE,
        DETECTED,
        NOT_DETECTED;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel parcel, int i) {
            // Written as its constant name and read back with valueOf, so renaming a constant
            // breaks earlier parcels, and an unknown name makes createFromParcel throw
            // IllegalArgumentException.
            parcel.writeString(this.name());
        }

        public static final Parcelable.Creator<Results> CREATOR = new Parcelable.Creator<Results>() {
            @Override
            public Results createFromParcel(Parcel in) {
                return Results.valueOf(in.readString());
            }

            @Override
            public Results[] newArray(int size) {
                return new Results[size];
            }
        };
    }

    private final Results result;
    private int colorResult;
    private final int notation;
    /**
     * Count of records kept in the five-second window, not a per-second rate.
     */
    private final int readRateFromHistoric;
    private final int readRate;
    private final short rssiAvg;

    public TagLocationResult(Results result, int colorResult,
                      int notation, int readRateFromHistoric,
                      int readRate, short rssiAvg) {
        this.result = result;
        this.colorResult = colorResult;
        this.notation = notation;
        this.readRateFromHistoric = readRateFromHistoric;
        this.readRate = readRate;
        this.rssiAvg = rssiAvg;
    }

    public Results getResult() {
        return result;
    }

    public int getColorResult() {
        return colorResult;
    }

    public int getNotation() {
        return notation;
    }

    public int getReadRateFromHistoric() {
        return readRateFromHistoric;
    }

    public int getReadRate() {
        return readRate;
    }

    public short getRssiAverage() {
        return rssiAvg;
    }
}
