package com.telrario.gltrc_role.model;

import java.util.List;

import r7.a_2;
import r7.c_2;

public class TransactionHistoryModel {
    @c_2("msg")
    @a_2
    private String msg;
    /**
     * Primitive int, so it reads 0 when unset and can never be null.
     */
    @c_2("status")
    @a_2
    private int status;

    @c_2("data")
    @a_2
    private List<HistoryItem> data = null;

    public List<HistoryItem> getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public int getStatus() {
        return status;

    }
}
