package com.telrario.gltrc_role.model;

import java.util.List;

import r7.a_2;
import r7.c_2;

public class RoleModel {
    @c_2("msg")
    @a_2
    private String msg;
    /**
     * Primitive int, so it reads 0 when unset, unlike the Integer status of the other envelopes.
     */
    @c_2("status")
    @a_2
    private int status;

    @c_2("data")
    @a_2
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
