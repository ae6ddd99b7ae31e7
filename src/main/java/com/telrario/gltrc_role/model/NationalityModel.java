package com.telrario.gltrc_role.model;

import r7.a_2;
import r7.c_2;

/**
 * key is a boxed Integer, unlike the String key in Nationality.
 */
public class NationalityModel {
    @a_2
    @c_2("key")
    private Integer key;

    @a_2
    @c_2("value")
    private String value;

    @Override
    public String toString() {
        return value;
    }

}
