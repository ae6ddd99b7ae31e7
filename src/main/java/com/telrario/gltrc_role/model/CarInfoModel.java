package com.telrario.gltrc_role.model;

import r7.a_2;
import r7.c_2;

/**
 * Envelope around a single car record, with msg and status alongside.
 */
public class CarInfoModel {

    @c_2("data")
    @a_2
    private CarDataModel data;
    @c_2("msg")
    @a_2
    private String msg;
    /**
     * Boxed Integer. Unboxing a null status throws NullPointerException.
     */
    @c_2("status")
    @a_2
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
