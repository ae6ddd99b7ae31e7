/*
 * One entry of a role list response, mapped by Gson from the keys body, car_head_number, confirm,
 * nid, pid and pid_status.
 */
package com.telrario.gltrc_role.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RoleItemModel {

    @SerializedName("body")
    @Expose
    private String body;
    @SerializedName("car_head_number")
    @Expose
    private String carHeadNumber;
    @SerializedName("confirm")
    @Expose
    private String confirm;
    @SerializedName("nid")
    @Expose
    private String nid;
    @SerializedName("pid")
    @Expose
    private String pid;
    /**
     * pid_status is the only numeric field. As an Integer it reads null when the key is absent,
     * while confirm stays a string.
     */
    @SerializedName("pid_status")
    @Expose
    private Integer pidStatus;

    public String getBody() {
        return body;
    }

    public String getCarHeadNumber() {
        return carHeadNumber;
    }

    public String getConfirm() {
        return confirm;
    }

    public String getNid() {
        return nid;
    }

    public String getPid() {
        return pid;
    }

    public Integer getPidStatus() {
        return pidStatus;
    }

}
