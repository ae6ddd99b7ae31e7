/*
 * Response envelope holding HistoryItem entries with msg and status.
 */
package com.telrario.gltrc_role.model;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TransactionHistoryModel {
    @SerializedName("msg")
    @Expose
    private String msg;
    /**
     * status is a primitive int, so it is 0 when the key is missing.
     */
    @SerializedName("status")
    @Expose
    private int status;

    /**
     * Starts null, so getData returns null if the response omits the data key.
     */
    @SerializedName("data")
    @Expose
    private List<HistoryItem> data = null;

    public List<HistoryItem> getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public int getStatus() {
        return status;

    }
}
