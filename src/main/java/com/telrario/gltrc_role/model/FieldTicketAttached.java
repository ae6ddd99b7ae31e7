/*
 * Holds two strings. Gson reads them from a JSON object with the keys "0" and "1", and Android can
 * pass the object between components as a Parcelable.
 */
package com.telrario.gltrc_role.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FieldTicketAttached implements Parcelable {
    @SerializedName("0")
    @Expose
    private String first;
    @SerializedName("1")
    @Expose
    private String second;

    /**
     * Reads first and then second, the same order that writeToParcel writes them. Changing the
     * order on only one side would swap the two values.
     */
    public FieldTicketAttached(Parcel in) {
        first = in.readString();
        second = in.readString();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances; newArray returns an array of
     * nulls.
     */
    public static final Creator<FieldTicketAttached> CREATOR = new Creator<FieldTicketAttached>() {
        @Override
        public FieldTicketAttached createFromParcel(Parcel in) {
            return new FieldTicketAttached(in);
        }

        @Override
        public FieldTicketAttached[] newArray(int size) {
            return new FieldTicketAttached[size];
        }
    };

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    /**
     * Returning 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(first);
        dest.writeString(second);
    }
}
