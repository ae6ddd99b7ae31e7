/*
 * Label and value string pair, set and read through accessors; both start null until their setters
 * run.
 */
package com.telrario.gltrc_role.model;

public class PermisiionForzeenOption {
    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
