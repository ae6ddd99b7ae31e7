package com.telrario.gltrc_role.model;

import r7.a_2;
import r7.c_2;

/**
 * created is kept as raw text. Parse it before ordering entries by time.
 */
public class HistoryItem {
    @c_2("body")
    @a_2
    private String body;
    @c_2("created")
    @a_2
    private String created;
    @c_2("pid")
    @a_2
    private String pid;

    public String getBody() {
        return body;
    }

    public String getCreated() {
        return created;
    }
}
