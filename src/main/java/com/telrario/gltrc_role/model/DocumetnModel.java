/*
 * Pairs a document number with a value string. Both are set and read through plain accessors and
 * start null.
 */
package com.telrario.gltrc_role.model;

public class DocumetnModel {

    private String doc_number;
    private String value;

    public String getDoc_number() {
        return doc_number;
    }

    public String getValue() {
        return value;
    }

    public void setDoc_number(String doc_number) {
        this.doc_number = doc_number;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
