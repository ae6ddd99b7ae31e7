/*
 * One driver record, nested in DriverInfoModel. Each field reads the JSON key named in its
 * @SerializedName, every value is a string, and an absent key leaves its field null.
 */
package com.telrario.gltrc_role.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DriverData {

    /**
     * Gson matches the key driver_licance_number exactly as spelled, so the spelling must stay.
     */
    @SerializedName("driver_licance_number")
    @Expose
    private String driverLicanceNumber;
    @SerializedName("driver_mobile")
    @Expose
    private String driverMobile;
    /**
     * Second phone number, read from the key driver_mobile_2; it is null when that key is absent.
     */
    @SerializedName("driver_mobile_2")
    @Expose
    private String driverMobile2;
    @SerializedName("driver_name")
    @Expose
    private String driverName;
    @SerializedName("driver_national_number")
    @Expose
    private String driverNationalNumber;
    @SerializedName("driver_nationality")
    @Expose
    private String driverNationality;

    public String getDriverLicanceNumber() {
        return driverLicanceNumber;
    }


    public String getDriverMobile() {
        return driverMobile;
    }

    public String getDriverMobile2() {
        return driverMobile2;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverNationalNumber() {
        return driverNationalNumber;
    }

    public String getDriverNationality() {
        return driverNationality;
    }



}
