package com.telrario.gltrc_role.model;

import java.util.ArrayList;
import java.util.List;

import r7.a_2;
import r7.c_2;

public class DocumentsQueryModel {

    /**
     * Starts as an empty list rather than null, so iterating getData needs no null check unless
     * the field is replaced.
     */
    @c_2("data")
    @a_2
    private List<DocItemModel> data = new ArrayList<>();
    @c_2("msg")
    @a_2
    private String msg;
    @c_2("status")
    @a_2
    private Integer status;

    /**
     * Returns the field itself, so a caller's changes alter this object.
     */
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
