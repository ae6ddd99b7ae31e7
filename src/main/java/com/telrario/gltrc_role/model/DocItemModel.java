/*
 * One row of a document query result, reached through the data list of DocumentsQueryModel. Each
 * field takes the JSON key named in its @SerializedName, and every value stays a string, dates and
 * numbers included. Any key left out of the response leaves its field null.
 */
package com.telrario.gltrc_role.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DocItemModel {

    @SerializedName("car_half_number")
    @Expose
    private String carHalfNumber;
    @SerializedName("company_name")
    @Expose
    private String companyName;
    @SerializedName("doc_created_date")
    @Expose
    private String docCreatedDate;
    @SerializedName("doc_number")
    @Expose
    private String docNumber;
    /**
     * Gson matches the key doc_proccess_id exactly as spelled, so the spelling must stay.
     */
    @SerializedName("doc_proccess_id")
    @Expose
    private String docProccessId;
    @SerializedName("driver_name")
    @Expose
    private String driverName;
    /**
     * Unlike the other keys this one is camelCase, so the JSON must send goodDescription in
     * exactly that form.
     */
    @SerializedName("goodDescription")
    @Expose
    private String goodDescription;
    @SerializedName("type")
    @Expose
    private String type;

    public String getCarHalfNumber() {
        return carHalfNumber;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getDocCreatedDate() {
        return docCreatedDate;
    }

    public String getDocNumber() {
        return docNumber;
    }

    public String getDocProccessId() {
        return docProccessId;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getGoodDescription() {
        return goodDescription;
    }

    public String getType() {
        return type;

    }
}
