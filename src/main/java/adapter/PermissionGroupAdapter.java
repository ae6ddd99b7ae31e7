/*
 * Shows a list of groups where each row holds a nested vertical RecyclerView listing that group's
 * InnerListPermission entries through PermissionAdapter. The outer list is kept by reference, so
 * later changes to it appear only after a notify call.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.PermissionAdapter;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.InnerListPermission;

import java.util.List;

/**
 * One row per group, each listing its label/value pairs with PermissionAdapter.
 */
public class PermissionGroupAdapter extends RecyclerView.Adapter<PermissionGroupAdapter.GroupViewHolder> {
    private final List<List<InnerListPermission>> groups;
    /**
     * Used only to build the layout managers of the inner lists.
     */
    private final Context context;

    public PermissionGroupAdapter(List<List<InnerListPermission>> groups, Context context) {
        this.groups = groups;
        this.context = context;
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.outer_item, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
        // A recycled holder gets a fresh layout manager and adapter on every bind, so the inner
        // list always shows the group at this position and never the one the row held before.
        holder.innerRecycler.setLayoutManager(new LinearLayoutManager(context));
        holder.innerRecycler.setAdapter(new PermissionAdapter(groups.get(position)));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public final RecyclerView innerRecycler;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            innerRecycler = itemView.findViewById(R.id.innerRecyclerView);
        }
    }
}
