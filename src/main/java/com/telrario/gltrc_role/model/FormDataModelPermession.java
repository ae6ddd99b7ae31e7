/*
 * Holds a response's msg, notes, notes_2, add_button flag and status, plus data, a list of lists
 * of InnerListPermission rows.
 */
package com.telrario.gltrc_role.model;

import java.util.List;

public class FormDataModelPermession {
    private String msg;
    private String notes;
    private String notes_2;
    private boolean add_button;
    private int status;
    private List<List<InnerListPermission>> data;

}
