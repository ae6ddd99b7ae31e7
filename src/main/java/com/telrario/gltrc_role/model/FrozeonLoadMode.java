/*
 * Mutable holder for one record: message, allow value, number, date, title, country name, notes,
 * nid and link. All are set through setters and read through getters, and each starts null until
 * its setter runs.
 */
package com.telrario.gltrc_role.model;

public class FrozeonLoadMode {
    private String message;
    /**
     * allow is a boxed Integer, so getAllow returns null until setAllow is called. Unboxing it
     * into an int before that throws NullPointerException.
     */
    private Integer allow;
    private String number;
    private String date;
    private String title;
    /**
     * The field keeps the underscore form country_name, and so do its accessors.
     */
    private String country_name;
    private String notes;
    private String nid;
    private String link;

    public Integer getAllow() {
        return allow;
    }

    public String getCountry_name() {
        return country_name;
    }

    public String getDate() {
        return date;
    }
    public String getMessage() {
        return message;
    }
    public String getNid() {
        return nid;
    }

    public String getNotes() {
        return notes;
    }

    public String getNumber() {
        return number;
    }

    public String getTitle() {
        return title;
    }

    public void setAllow(Integer allow) {
        this.allow = allow;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
