/*
 * Maps one vehicle record from JSON with Gson. Each @SerializedName ties a field to one snake_case
 * key, and the values fall into a car_head_ group, a matching car_half_ group and one
 * car_used_prespection value. Every value arrives as a string, including years, weights and dates,
 * so callers must parse them before doing arithmetic or comparisons. A key missing from the
 * response leaves its field null. Only getters exist, so nothing can change the object after
 * parsing.
 */
package com.telrario.gltrc_role.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CarDataModel {

    /**
     * The car_half_ fields start here; each one matches a head field below that has the same
     * suffix.
     */
    @SerializedName("car_half_activity")
    @Expose
    private String carHalfActivity;
    @SerializedName("car_half_end_date")
    @Expose
    private String carHalfEndDate;
    @SerializedName("car_half_manufacturing_year")
    @Expose
    private String carHalfManufacturingYear;
    @SerializedName("car_half_number")
    @Expose
    private String carHalfNumber;
    @SerializedName("car_half_owner_name")
    @Expose
    private String carHalfOwnerName;
    @SerializedName("car_half_status")
    @Expose
    private String carHalfStatus;
    @SerializedName("car_half_weight")
    @Expose
    private String carHalfWeight;
    /**
     * The head fields mirror the half fields above, key for key.
     */
    @SerializedName("car_head_activity")
    @Expose
    private String carHeadActivity;
    @SerializedName("car_head_end_date")
    @Expose
    private String carHeadEndDate;
    @SerializedName("car_head_manufacturing_year")
    @Expose
    private String carHeadManufacturingYear;
    @SerializedName("car_head_number")
    @Expose
    private String carHeadNumber;
    @SerializedName("car_head_owner_name")
    @Expose
    private String carHeadOwnerName;
    @SerializedName("car_head_status")
    @Expose
    private String carHeadStatus;
    @SerializedName("car_head_weight")
    @Expose
    private String carHeadWeight;
    /**
     * Gson matches the key car_used_prespection exactly as spelled, so the spelling must stay.
     */
    @SerializedName("car_used_prespection")
    @Expose
    private String carUsedPrespection;

    public String getCarHalfActivity() {
        return carHalfActivity;
    }

    public String getCarHalfEndDate() {
        return carHalfEndDate;
    }

    public String getCarHalfManufacturingYear() {
        return carHalfManufacturingYear;
    }

    public String getCarHalfNumber() {
        return carHalfNumber;
    }

    public String getCarHalfOwnerName() {
        return carHalfOwnerName;
    }

    public String getCarHalfStatus() {
        return carHalfStatus;
    }


    public String getCarHeadActivity() {
        return carHeadActivity;
    }

    public String getCarHeadEndDate() {
        return carHeadEndDate;
    }

    public String getCarHeadManufacturingYear() {
        return carHeadManufacturingYear;
    }

    public String getCarHeadNumber() {
        return carHeadNumber;
    }

    public String getCarHeadOwnerName() {
        return carHeadOwnerName;
    }

    public String getCarHeadStatus() {
        return carHeadStatus;
    }


    public String getCarUsedPrespection() {
        return carUsedPrespection;
    }


}
