/*
 * Pairs an id with display text. Both are set once by the constructor and never changed, since
 * there are no setters. toString yields only the text.
 */
package com.telrario.gltrc_role.model;

public class ActionPattrenModel {
    private Integer id;
    private String vallue;

    public ActionPattrenModel(Integer id, String vallue) {
        this.id = id;
        this.vallue = vallue;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public String toString() {
        return vallue;
    }

}
