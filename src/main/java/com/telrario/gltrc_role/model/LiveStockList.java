/*
 * Row with title and value text plus the cancelState, confirmState and space flags. Every flag
 * starts false.
 */
package com.telrario.gltrc_role.model;

public class LiveStockList {

    /**
     * title and value start null until their setters run.
     */
    private String title;
    private String value;


    private boolean cancelState;
    private boolean confirmState;
    private boolean space;

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }


    public boolean getConfirmState() {
        return confirmState;
    }

    public boolean getSpace() {
        return space;
    }

    public void setSpace(boolean space) {
        this.space = space;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
