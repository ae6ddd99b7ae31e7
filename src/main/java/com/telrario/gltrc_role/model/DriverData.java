package com.telrario.gltrc_role.model;

import r7.a_2;
import r7.c_2;

/**
 * Mobile, licence and national numbers are held as strings, so leading zeros and non-digit
 * characters survive.
 */
public class DriverData {

    @c_2("driver_licance_number")
    @a_2
    private String driverLicanceNumber;
    @c_2("driver_mobile")
    @a_2
    private String driverMobile;
    /**
     * The second mobile number, kept separate from driver_mobile.
     */
    @c_2("driver_mobile_2")
    @a_2
    private String driverMobile2;
    @c_2("driver_name")
    @a_2
    private String driverName;
    @c_2("driver_national_number")
    @a_2
    private String driverNationalNumber;
    @c_2("driver_nationality")
    @a_2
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
