/*
 * Plain holder of three strings, id, key and label, filled through setters; OuterCompModel groups
 * these into a list.
 */
package com.telrario.gltrc_role.model;

public class CompModel {
    private String id;
    private String key;
    private String label;

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
