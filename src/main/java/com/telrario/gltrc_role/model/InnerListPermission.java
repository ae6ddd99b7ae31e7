/*
 * A label and value string pair, one cell of the nested lists that FormDataModelPermession holds
 * in its data field.
 */
package com.telrario.gltrc_role.model;

public class InnerListPermission {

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
