/*
 * Wraps a list of CompModel entries given at construction, and getInnerList returns that same list
 * object.
 */
package com.telrario.gltrc_role.model;

import java.util.List;

public class OuterCompModel {

    private List<CompModel> innerList;

    public OuterCompModel(List<CompModel> innerList) {
        this.innerList = innerList;
    }

    public List<CompModel> getInnerList() {
        return innerList;
    }
}
