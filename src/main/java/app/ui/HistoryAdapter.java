/*
 * Lists history items, one row each, with the item's created value in the date field and its body
 * in the description field.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.HistoryItem;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    /**
     * May be null: getItemCount then returns 0, so no row is ever bound against a null list.
     */
    public final List<HistoryItem> items;

    public HistoryAdapter(List<HistoryItem> items) {
        this.items = items;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction_hsitory, parent, false);
        return new HistoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        HistoryItem item = items.get(position);
        // Shown as returned by getCreated, with no formatting here.
        holder.dateText.setText(item.getCreated());
        holder.descriptionText.setText(item.getBody());
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public final TextView dateText, descriptionText, detailText;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.dateTransaction);
            descriptionText = itemView.findViewById(R.id.descriptionTransaction);
            // All three ids must exist in the row layout, since findViewById returns null for a
            // missing id.
            detailText = itemView.findViewById(R.id.detailTransaction);
        }
    }
}
