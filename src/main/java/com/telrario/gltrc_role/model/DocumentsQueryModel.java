/*
 * Response envelope for a document query. It holds a list of DocItemModel rows together with msg
 * and status.
 */
package com.telrario.gltrc_role.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DocumentsQueryModel {

    @SerializedName("data")
    @Expose
    private List<DocItemModel> data = new ArrayList<>();
    @SerializedName("msg")
    @Expose
    private String msg;
    @SerializedName("status")
    @Expose
    private Integer status;

    public List<DocItemModel> getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public Integer getStatus() {
        return status;

    }

}
