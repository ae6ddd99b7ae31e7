/*
 * Supplies the document spinner's rows, both the closed view and the dropdown entries. Each row
 * shows a document's value in the platform's single-text layouts. The text for a position comes
 * from the fragment's document list through DriverComplaints' static accessors, not from the
 * adapter's own items. So the list passed to the constructor must be that same list, or positions
 * and texts will drift apart.
 */
package com.telrario.gltrc_role.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telrario.gltrc_role.model.DocumetnModel;

import java.util.List;

public class DocumentAdapter extends ArrayAdapter<DocumetnModel> {
    private final DriverComplaints fragment;

    /**
     * The fragment is kept only to reach its context and its document list through the static
     * accessors.
     */
    public DocumentAdapter(DriverComplaints fragment, Context context, int resource, List<DocumetnModel> objects){
        super(context,resource,objects);
        this.fragment = fragment;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; only a null convertView is inflated, and text1 is
        // the text view in both platform layouts.
        if (convertView == null) {
            convertView = LayoutInflater.from(DriverComplaints.getHostContext(fragment)).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(DriverComplaints.getDocumentModels(fragment).get(position).getValue());
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(DriverComplaints.getHostContext(fragment)).inflate(android.R.layout.simple_spinner_item, parent, false);
        }
        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(DriverComplaints.getDocumentModels(fragment).get(position).getValue());
        return convertView;
    }
}
