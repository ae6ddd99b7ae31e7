/*
 * One inquiry entry, reached through the data list of InquiryDriverModel. Gson fills each field
 * from the JSON key named on it, and every value stays a string.
 */
package com.telrario.gltrc_role.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InquiryData {

    @SerializedName("answer")
    @Expose
    private String answer;
    @SerializedName("body")
    @Expose
    private String body;
    @SerializedName("date")
    @Expose
    private String date;
    @SerializedName("nid")
    @Expose
    private String nid;
    /**
     * status is a string here, unlike the Integer status in the envelope models.
     */
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("title")
    @Expose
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
