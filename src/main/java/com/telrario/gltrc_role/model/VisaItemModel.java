/*
 * Gson model for one visa row. Nationality, end date and image URL are filled from their
 * snake_case JSON keys.
 */
package com.telrario.gltrc_role.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One visa row: country, end date and the image. The header and footer flags are set by the
 * list, not by the server.
 */
public class VisaItemModel {
    @SerializedName("nationality")
    @Expose
    private String nationality;
    @SerializedName("visa_end_date")
    @Expose
    private String visaEndDate;
    @SerializedName("image_url")
    @Expose
    private String imageUrl;
    /**
     * Transient, so Gson neither reads nor writes these flags; a freshly parsed item always has
     * both false until the list sets them.
     */
    private transient boolean header;
    private transient boolean footer;

    public String getNationality() {
        return nationality;
    }

    public String getVisaEndDate() {
        return visaEndDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public boolean isFooter() {
        return footer;
    }

    public void setFooter(boolean footer) {
        this.footer = footer;
    }
}
