/*
 * Shows permission options in a list, one row each, with the option's label in the title field and
 * its value in the value field.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.PermisiionForzeenOption;

import java.util.List;

public class PermissionOptionAdapter extends RecyclerView.Adapter<PermissionOptionAdapter.OptionViewHolder> {
    /**
     * Kept by reference; after changing it, the adapter must be notified before the rows show the
     * change.
     */
    public List<PermisiionForzeenOption> options;
    public Context context;

    public PermissionOptionAdapter(Context context, List<PermisiionForzeenOption> options) {
        this.options = options;
        this.context = context;
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_layout, parent, false);
        return new OptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        PermisiionForzeenOption option = options.get(position);
        // Both fields are set on every bind, so a recycled row keeps nothing of the option it
        // showed before.
        holder.titleText.setText(option.getLabel());
        holder.valueText.setText(option.getValue());
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    // ViewHolder لكل عنصر
    public static class OptionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText, valueText;

        public OptionViewHolder(View itemView) {
            super(itemView);
            // Both ids must be present in the row layout, or the bind step meets a null view.
            valueText = itemView.findViewById(R.id.valueOption);
            titleText = itemView.findViewById(R.id.titleOption);
        }
    }
}
