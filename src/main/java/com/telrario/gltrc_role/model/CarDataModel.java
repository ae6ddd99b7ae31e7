package com.telrario.gltrc_role.model;

import r7.a_2;
import r7.c_2;

/**
 * The class has no setters, so only reflective access can fill these private fields.
 */
public class CarDataModel {

    /**
     * Head and half fields come in parallel sets with matching suffixes. Keep the two sets in step
     * when adding a field.
     */
    @c_2("car_half_activity")
    @a_2
    private String carHalfActivity;
    @c_2("car_half_end_date")
    @a_2
    private String carHalfEndDate;
    /**
     * Year, weight and end dates are all held as strings. Parse them before doing arithmetic or
     * comparisons.
     */
    @c_2("car_half_manufacturing_year")
    @a_2
    private String carHalfManufacturingYear;
    @c_2("car_half_number")
    @a_2
    private String carHalfNumber;
    @c_2("car_half_owner_name")
    @a_2
    private String carHalfOwnerName;
    @c_2("car_half_status")
    @a_2
    private String carHalfStatus;
    @c_2("car_half_weight")
    @a_2
    private String carHalfWeight;
    @c_2("car_head_activity")
    @a_2
    private String carHeadActivity;
    @c_2("car_head_end_date")
    @a_2
    private String carHeadEndDate;
    @c_2("car_head_manufacturing_year")
    @a_2
    private String carHeadManufacturingYear;
    @c_2("car_head_number")
    @a_2
    private String carHeadNumber;
    @c_2("car_head_owner_name")
    @a_2
    private String carHeadOwnerName;
    @c_2("car_head_status")
    @a_2
    private String carHeadStatus;
    @c_2("car_head_weight")
    @a_2
    private String carHeadWeight;
    /**
     * The key string is kept verbatim, spelling included.
     */
    @c_2("car_used_prespection")
    @a_2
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
