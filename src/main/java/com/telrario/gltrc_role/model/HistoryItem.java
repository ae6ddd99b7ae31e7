/*
 * One history entry that Gson fills from the body, created and pid keys. The created value stays a
 * string, and absent keys leave fields null.
 */
package com.telrario.gltrc_role.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HistoryItem {
    @SerializedName("body")
    @Expose
    private String body;
    @SerializedName("created")
    @Expose
    private String created;
    @SerializedName("pid")
    @Expose
    private String pid;

    public String getBody() {
        return body;
    }

    public String getCreated() {
        return created;
    }
}
