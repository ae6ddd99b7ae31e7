/*
 * Response envelope holding RoleItemModel entries with msg and status.
 */
package com.telrario.gltrc_role.model;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RoleModel {
    @SerializedName("msg")
    @Expose
    private String msg;
    /**
     * status is a primitive int, so a missing status reads as 0, unlike the Integer status in the
     * other envelopes.
     */
    @SerializedName("status")
    @Expose
    private int status;

    /**
     * Starts null, so getData returns null when the response omits the data key.
     */
    @SerializedName("data")
    @Expose
    private List<RoleItemModel> data = null;

    public List<RoleItemModel> getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public int getStatus() {
        return status;

    }
}
