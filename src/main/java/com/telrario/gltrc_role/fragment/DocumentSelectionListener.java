/*
 * Reacts to spinner selections by copying the chosen document's doc_number into the fragment,
 * where validation and submission read it.
 */
package com.telrario.gltrc_role.fragment;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.telrario.gltrc_role.model.DocumetnModel;

public class DocumentSelectionListener implements AdapterView.OnItemSelectedListener {
    private final DriverComplaints fragment;

    public DocumentSelectionListener(DriverComplaints driverComplaints) {
        this.fragment = driverComplaints;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Picking the placeholder row stores "0", which the fragment's validateInputs turns away.
        DocumetnModel document = (DocumetnModel) parent.getItemAtPosition(position);
        DriverComplaints.setDocNumber(fragment,document.getDoc_number());
        Log.d("Selected Document", "Doc Number: " + document.getDoc_number() + ", Value: " + document.getValue());
    }

    /**
     * Clearing the selection leaves the previously stored number in place.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
