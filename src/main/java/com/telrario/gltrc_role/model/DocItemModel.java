package com.telrario.gltrc_role.model;

import r7.a_2;
import r7.c_2;

/**
 * Every value is a string, doc_created_date included. Parse it before sorting by date.
 */
public class DocItemModel {

    @c_2("car_half_number")
    @a_2
    private String carHalfNumber;
    @c_2("company_name")
    @a_2
    private String companyName;
    @c_2("doc_created_date")
    @a_2
    private String docCreatedDate;
    @c_2("doc_number")
    @a_2
    private String docNumber;
    @c_2("doc_proccess_id")
    @a_2
    private String docProccessId;
    @c_2("driver_name")
    @a_2
    private String driverName;
    /**
     * This key is camelCase, unlike the underscore keys around it. doc_proccess_id also keeps its
     * spelling.
     */
    @c_2("goodDescription")
    @a_2
    private String goodDescription;
    @c_2("type")
    @a_2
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
