/*
 * Gson model of the visa reply. status is a primitive int, so a reply without it reads as 0. visas
 * stays null when data is absent, so callers must check it before use.
 */
package com.telrario.gltrc_role.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of driver-visa/get-data: status 1 with the driver's visas, or a message.
 */
public class VisaModel {
    @SerializedName("status")
    @Expose
    private int status;
    @SerializedName("msg")
    @Expose
    private String message;
    @SerializedName("data")
    @Expose
    private List<VisaItemModel> visas;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<VisaItemModel> getVisas() {
        return visas;
    }
}
