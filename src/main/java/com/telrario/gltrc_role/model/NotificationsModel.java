package com.telrario.gltrc_role.model;

import java.util.List;

import r7.a_2;
import r7.c_2;

public class NotificationsModel {

    @c_2("msg")
    @a_2
    private String msg;
    @c_2("status")
    @a_2
    private Integer status;

    @c_2("data")
    @a_2
    private List<NotificationData> data = null;

    public List<NotificationData> getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public Integer getStatus() {
        return status;

    }

}
