/*
 * Key and value pair filled by Gson, with no setters. The key is an Integer, and toString returns
 * just the value text.
 */
package com.telrario.gltrc_role.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NationalityModel {
    @Expose
    @SerializedName("key")
    private Integer key;

    @Expose
    @SerializedName("value")
    private String value;

    @Override
    public String toString() {
        return value;
    }

}
