/*
 * Shows permission entries as read-only label/value rows in item_layout, the same two-field layout
 * that CompanyAdapter uses, with no click handling.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.InnerListPermission;

import java.util.List;

public class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.PermissionViewHolder> {
    private List<InnerListPermission> permissions;
    public PermissionAdapter(List<InnerListPermission> permissions) {
        this.permissions = permissions;
    }
    @Override
    public void onBindViewHolder(@NonNull PermissionViewHolder holder, int position) {
        InnerListPermission permission = permissions.get(position);
        // The label goes to titleOption and the value to valueOption. Both are rewritten on every
        // bind, so a recycled row shows only the current entry.
        holder.title.setText(permission.getLabel());
        holder.value.setText(permission.getValue());
    }
    @NonNull
    @Override
    public PermissionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layout, parent, false);
        return new PermissionViewHolder(view);
    }
    @Override
    public int getItemCount() {
        return permissions.size();
    }
    /**
     * The fields are public, so onBindViewHolder reaches them directly without getters.
     */
    public static class PermissionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView value;

        public PermissionViewHolder(@NonNull View itemView) {
            super(itemView);
            title=itemView.findViewById(R.id.titleOption);
            value=itemView.findViewById(R.id.valueOption);
        }
    }
}
