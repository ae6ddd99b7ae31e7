package com.telrario.gltrc_role.model;

import java.util.ArrayList;

import r7.a_2;
import r7.c_2;

public class NotificationData {

    @c_2("body")
    @a_2
    private String body;
    /**
     * Boxed Integer, so null unless filled.
     */
    @c_2("counter")
    @a_2
    private Integer counter;
    @c_2("date")
    @a_2
    private String date;
    @c_2("image")
    @a_2
    private String image;
    @c_2("nid")
    @a_2
    private String nid;
    @c_2("title")
    @a_2
    private String title;
    /**
     * Declared as an ArrayList of Parcelable items, which is the type
     * Bundle.putParcelableArrayList accepts.
     */
    @c_2("field_ticket_attached")
    @a_2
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
