package com.telrario.gltrc_role.model;

import r7.a_2;
import r7.c_2;

/**
 * confirm is a string, not a boolean. Compare it as text.
 */
public class RoleItemModel {

    @c_2("body")
    @a_2
    private String body;
    @c_2("car_head_number")
    @a_2
    private String carHeadNumber;
    @c_2("confirm")
    @a_2
    private String confirm;
    @c_2("nid")
    @a_2
    private String nid;
    @c_2("pid")
    @a_2
    private String pid;
    /**
     * Boxed Integer. Unboxing a null pidStatus throws NullPointerException.
     */
    @c_2("pid_status")
    @a_2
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
