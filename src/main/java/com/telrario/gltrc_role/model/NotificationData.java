/*
 * One notification as parsed by Gson. It holds body, title, date and nid text, an Integer counter,
 * an image string and a list of FieldTicketAttached items under field_ticket_attached.
 */
package com.telrario.gltrc_role.model;

import java.util.ArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationData {

    @SerializedName("body")
    @Expose
    private String body;
    /**
     * counter is an Integer, so a missing counter stays null.
     */
    @SerializedName("counter")
    @Expose
    private Integer counter;
    @SerializedName("date")
    @Expose
    private String date;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("nid")
    @Expose
    private String nid;
    @SerializedName("title")
    @Expose
    private String title;
    /**
     * Starts null and stays null when the JSON lacks this key, so callers must check for null
     * before iterating.
     */
    @SerializedName("field_ticket_attached")
    @Expose
    private ArrayList<FieldTicketAttached> fieldTicketAttached = null;

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }

    public ArrayList<FieldTicketAttached> getFieldTicketAttached() {
        return fieldTicketAttached;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

}
