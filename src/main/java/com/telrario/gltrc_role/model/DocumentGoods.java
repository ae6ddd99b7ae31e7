/*
 * Groups nine private string values about goods, a document and a driver; the class declares no
 * methods.
 */
package com.telrario.gltrc_role.model;

public class DocumentGoods {
    private String exportGoods;
    private String importGoods;
    private String proccess;
    private String docNumber;
    private String headNumber;
    private String halfNumber;
    private String companyName;
    private String nationalId;
    private String driverName;
}
