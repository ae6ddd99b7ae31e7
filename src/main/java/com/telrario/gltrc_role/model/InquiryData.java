package com.telrario.gltrc_role.model;

import r7.a_2;
import r7.c_2;

/**
 * status here is a string, unlike the numeric status in InquiryDriverModel, so compare it as text.
 */
public class InquiryData {

    @c_2("answer")
    @a_2
    private String answer;
    @c_2("body")
    @a_2
    private String body;
    @c_2("date")
    @a_2
    private String date;
    @c_2("nid")
    @a_2
    private String nid;
    @c_2("status")
    @a_2
    private String status;
    @c_2("title")
    @a_2
    private String title;

    public String getAnswer() {
        return answer;
    }

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

}
