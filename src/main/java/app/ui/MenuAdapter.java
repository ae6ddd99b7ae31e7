/*
 * Shows home menu entries, each with a title and an icon loaded from a drawable resource id that
 * the model supplies. Only the icon is clickable. Its handler, set once per holder, passes the
 * adapter position to MenuClickListener.onMenuClick after checking that the row still has a valid
 * position. The Context passed in is used only to resolve the icon drawables.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.MenuHome;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
    private final List<MenuHome> menus;
    private final Context context;
    private final MenuClickListener listener;

    public MenuAdapter(List<MenuHome> menus, Context context, MenuClickListener listener) {
        this.menus = menus;
        this.context = context;
        this.listener = listener;
    }


    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
        MenuHome menuModel = menus.get(position);
        holder.getTitle().setText(menuModel.getTitle());
        // getIcon() must return a valid drawable resource id, because ContextCompat.getDrawable
        // throws Resources.NotFoundException for an unknown id.
        holder.getIcon().setImageDrawable(ContextCompat.getDrawable(context, menuModel.getIcon()));
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item, parent, false);
        return new MenuViewHolder(view, listener);
    }

    @Override
    public int getItemCount() {
        return menus.size();
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView icon;
        private final TextView title;
        private final MenuClickListener listener;

        public MenuViewHolder(@NonNull View itemView, MenuClickListener listener) {
            super(itemView);
            icon = itemView.findViewById(R.id.menuIcon);
            title = itemView.findViewById(R.id.menuTitle);
            this.listener = listener;
            // Only the icon carries the click handler, so taps on the title or elsewhere in the
            // row do nothing.
            icon.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // RecyclerView.NO_POSITION (-1) is returned while the row is being removed or before
            // layout. Skipping it keeps an invalid index from reaching the listener.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onMenuClick(getAdapterPosition());
            }
        }

        public TextView getTitle() {
            return title;
        }

        public ImageView getIcon() {
            return icon;
        }
    }

    public interface MenuClickListener {
        void onMenuClick(int position);
    }
}
