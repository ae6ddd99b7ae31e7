/*
 * Holds an id and the display text for one action choice; toString returns only that text, and
 * null until setVallue is called.
 */
package com.telrario.gltrc_role.model;

public class ActionOption {

    private Integer id;
    private String vallue;

    public Integer getId() {
        return id ;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setVallue(String vallue) {
        this.vallue=vallue;
    }

    @Override
    public String toString() {
        return vallue;
    }

}
