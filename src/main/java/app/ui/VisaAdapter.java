/*
 * Lists visa records as header, normal and footer rows. Normal and footer rows show the
 * nationality and the visa end date, and taps on non-header rows go to
 * VisaClickListener.onItemClick. getItemViewType returns 1 for headers, 2 for normal rows and
 * VisaViewTypes.footerType for footers, and onCreateViewHolder picks header_row, normal_row or
 * footer_row by the same codes. footerType is copied from the static viewTypeOffset when
 * VisaViewTypes is first initialized, so viewTypeOffset has to be set before that happens.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.VisaItemModel;

import java.util.List;

public class VisaAdapter extends RecyclerView.Adapter<VisaAdapter.VisaViewHolder> {
    private final List<VisaItemModel> items;
    private final VisaClickListener listener;
    /**
     * Read once into VisaViewTypes.footerType, so assigning it after that class is initialized
     * does not change any view type. If it is never assigned it is 0.
     */
    public static int viewTypeOffset;

    public VisaAdapter(List<VisaItemModel> items, VisaClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull VisaViewHolder holder, int position) {
        // Header rows are skipped here and keep whatever text header_row defines.
        if (getItemViewType(position) == 2||getItemViewType(position)== VisaViewTypes.footerType) {
            holder.firstField.setText(items.get(position).getNationality());
            holder.middleField.setText(items.get(position).getVisaEndDate());
        }

    }

    @NonNull
    @Override
    public VisaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The footer check comes before the header check. If footerType equalled 1, header rows
        // would inflate footer_row; if it equalled 2, normal rows would. The offset therefore has
        // to differ from both.
        if (viewType == VisaViewTypes.footerType) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_row, parent, false);
        } else if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_row, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.normal_row, parent, false);
        }
        return new VisaViewHolder(view, listener);
    }

    public static class VisaViewHolder extends RecyclerView.ViewHolder {
        private final TextView firstField;
        private final TextView middleField;
        private final TextView itemClick;

        public VisaViewHolder(@NonNull View itemView, final VisaClickListener listener) {
            super(itemView);
            this.firstField = itemView.findViewById(R.id.first_field);
            this.middleField = itemView.findViewById(R.id.middle_field);
            // All three row types share this holder and the handler is set unconditionally, so
            // every row layout must contain first_field, middle_field and item_click.
            this.itemClick = itemView.findViewById(R.id.item_click);
            itemClick.setOnClickListener(view -> onRowClick(listener, view));
        }

        private void onRowClick(VisaClickListener listener, @NonNull View view) {
            // Header rows are not clickable
            if (getItemViewType() != 1) {
                // The reported position counts header and footer rows as well as normal rows.
                listener.onItemClick(getAdapterPosition());
            }

        }
    }

    @Override
    public int getItemViewType(int position) {
        // A model flagged as both header and footer is treated as a header.
        if (items.get(position).isHeader()) {
            return 1;
        } else if (items.get(position).isFooter()) {
            return VisaViewTypes.footerType;
        } else {
            return 2;
        }
    }

    // Footer rows use the configurable view type; headers use 1 and normal rows 2
    public static class VisaViewTypes {
        /**
         * A static final set from a non-constant static field is not a compile-time constant. Its
         * value is fixed once, when this nested class is initialized.
         */
        public static final int footerType = viewTypeOffset;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
