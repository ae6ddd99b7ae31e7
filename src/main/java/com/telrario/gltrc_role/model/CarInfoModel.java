/*
 * Response envelope filled by Gson. It holds one CarDataModel under data, a msg text and a numeric
 * status.
 */
package com.telrario.gltrc_role.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CarInfoModel {

    @SerializedName("data")
    @Expose
    private CarDataModel data;
    @SerializedName("msg")
    @Expose
    private String msg;
    /**
     * status is a boxed Integer, so it reads as null rather than 0 when the response has no status
     * key.
     */
    @SerializedName("status")
    @Expose
    private Integer status;

    public CarDataModel getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public Integer getStatus() {
        return status;

    }

}
