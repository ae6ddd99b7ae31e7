/*
 * Mutable row with title and value text plus three flags, cancelState, confirmState and space. All
 * of them are set and read through accessors.
 */
package com.telrario.gltrc_role.model;

public class LastOrderModel {
    private String title;
    private String value;
    /**
     * These are primitive booleans, so each flag stays false until its setter runs.
     */
    private boolean cancelState;
    private boolean confirmState;
    private boolean space;

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    /**
     * The getters for these booleans use the get prefix, not is, so callers must call
     * getCancelState and the other get methods.
     */
    public boolean getCancelState() {
        return cancelState;
    }

    public boolean getConfirmState() {
        return confirmState;
    }

    public boolean getSpace() {
        return space;
    }

    public void setCancelState(boolean cancelState) {
        this.cancelState = cancelState;
    }

    public void setConfirmState(boolean confirmState) {
        this.confirmState = confirmState;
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
