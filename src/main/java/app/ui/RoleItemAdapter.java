/*
 * Lists role entries showing body, vehicle number and confirm text, with agree and delay buttons.
 * The button row shows only when the entry's pid status is not 0. Each holder is the click
 * listener for both of its buttons; it tells them apart by view id and reports the holder's
 * current adapter position through RoleActionListener. The listener passes from the adapter into
 * each holder as it is built.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.RoleItemModel;

import java.util.List;

public class RoleItemAdapter extends RecyclerView.Adapter<RoleItemAdapter.RoleViewHolder> {

    public final List<RoleItemModel> roles;
    public final RoleActionListener listener;

    public interface RoleActionListener {
        /**
         * Called with the adapter position of the row whose agree button was tapped.
         */
        void onAgree(int position);

        void onDelay(int position);
    }

    public RoleItemAdapter(List<RoleItemModel> roles, RoleActionListener listener) {
        this.roles = roles;
        this.listener = listener;
    }

    @Override
    public RoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_role_order, parent, false);
        return new RoleViewHolder(view, listener);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RoleViewHolder holder, int position) {
        RoleItemModel role = roles.get(position);

        holder.bodyText.setText(role.getBody());
        holder.confirmText.setText(role.getConfirm());
        // A fixed label prefix joined to the car head number; the lint suppression above covers
        // this concatenated text.
        holder.carText.setText("رقم المركبة : "+role.getCarHeadNumber());
        holder.confirmText.setText(role.getConfirm());
        // 0 hides the whole button row and any other value shows it; both branches set visibility,
        // so a recycled holder never keeps the previous row's state.
        if(role.getPidStatus()==0){
            holder.buttonLayout.setVisibility(View.GONE);
        } else {
            holder.buttonLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return roles.size();
    }

    public static class RoleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView bodyText, carText, confirmText;
        public final Button agreeButton, delayButton;
        public final ProgressBar progressBar;
        public final LinearLayout buttonLayout;
        public final RoleActionListener actionListener;

        public RoleViewHolder(View itemView, RoleActionListener listener) {
            super(itemView);
            this.actionListener = listener;

            bodyText = itemView.findViewById(R.id.body_role_item);
            carText = itemView.findViewById(R.id.car_head_item);
            confirmText = itemView.findViewById(R.id.confirm_role_item);
            agreeButton = itemView.findViewById(R.id.agree_btn_item);
            delayButton = itemView.findViewById(R.id.delay_btn_item);
            progressBar = itemView.findViewById(R.id.load_confirm_progress_item);
            buttonLayout = itemView.findViewById(R.id.linearLayout_item_btn);

            // One listener for both buttons; onClick separates them by view id.
            agreeButton.setOnClickListener(this);
            delayButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A view with any other id is ignored.
            if (view.getId() == R.id.delay_btn_item) {
                actionListener.onDelay(getAdapterPosition());
            } else if (view.getId() == R.id.agree_btn_item) {
                // The position is read at tap time, so it follows the row the holder currently
                // shows.
                actionListener.onAgree(getAdapterPosition());

            }
        }
    }
}
