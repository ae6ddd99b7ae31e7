/*
 * Response envelope that pairs one DriverData record with a msg text and a status code.
 */
package com.telrario.gltrc_role.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DriverInfoModel {

    @SerializedName("data")
    @Expose
    private DriverData data;
    @SerializedName("msg")
    @Expose
    private String msg;
    /**
     * status is an Integer, so a missing status reads as null, not 0.
     */
    @SerializedName("status")
    @Expose
    private Integer status;

    public DriverData getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public Integer getStatus() {
        return status;

    }

}
