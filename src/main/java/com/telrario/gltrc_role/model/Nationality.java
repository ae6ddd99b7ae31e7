/*
 * Key and display value pair; toString returns only the value, which is null until setValue is
 * called.
 */
package com.telrario.gltrc_role.model;

public class Nationality {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
    public void setValue(String value) {
        this.value=value;
    }

    @Override
    public String toString() {
        return value;
    }

}
