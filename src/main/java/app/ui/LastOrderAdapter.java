/*
 * Renders order details as a mixed list of three row kinds, chosen per item: spacer rows,
 * title/value rows, and a confirm row. The confirm row's button reports taps to
 * LastOrderClickListener.onConfirm. getItemViewType maps each model to 1, 2 or 3, and
 * onCreateViewHolder inflates the matching layout and holder. onBindViewHolder casts the holder by
 * testing the same two flags again, so all three methods must agree on how the flags map to kinds.
 */
package app.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.LastOrderModel;

import java.util.List;

public class LastOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<LastOrderModel> orders;
    private final LastOrderClickListener listener;

    public LastOrderAdapter(List<LastOrderModel> orders, LastOrderClickListener listener) {
        this.orders = orders;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Space wins over confirm. A model with both flags set is a spacer (2), confirm alone
        // gives 3, and neither flag gives 1.
        if (orders.get(position).getSpace())
            return 2;
        else if (orders.get(position).getConfirmState()) {
            return 3;
        } else
            return 1;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LastOrderModel model = orders.get(position);
        // These two conditions match getItemViewType case by case, so each cast meets the holder
        // created for that type. Spacer rows take neither branch and bind nothing.
        if (!model.getSpace() && !model.getConfirmState()) {
            LastOrderViewHolder viewHolder = (LastOrderViewHolder) holder;
            viewHolder.getTitle().setText(model.getTitle());
            viewHolder.getBody().setText(model.getValue());
        } else if (!model.getSpace() && model.getConfirmState()) {
            LastOrderConfirmViewHolder viewHolder = (LastOrderConfirmViewHolder) holder;
            Log.d("****Response", model.getValue());
            // The value doubles as the confirm state. "1" enables the button with the confirm
            // string at 18sp. Any other value disables the button and shows that value itself as
            // its text at 14sp. The value must be non-null because equals() is called on it.
            if (model.getValue().equals("1")) {
                viewHolder.getConfirmButton().setEnabled(true);
                viewHolder.getConfirmButton().setText(R.string.confirm);
                viewHolder.getConfirmButton().setTextSize(18);
            } else if (!model.getValue().equals("1")) {
                viewHolder.getConfirmButton().setEnabled(false);
                viewHolder.getConfirmButton().setText(model.getValue());
                viewHolder.getConfirmButton().setTextSize(14);
            }

        }


    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Type 2, and any code other than 1 or 3, falls through to the spacer layout.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_last_order, parent, false);
            return new LastOrderViewHolder(view);

        } else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_confirm_order, parent, false);
            return new LastOrderConfirmViewHolder(view, listener);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_space, parent, false);
            return new LastOrderSpaceViewHolder(view);
        }

    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    public static class LastOrderViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView body;

        public LastOrderViewHolder(@NonNull View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.title_order);
            this.body = itemView.findViewById(R.id.body_order);
        }

        public TextView getTitle() {
            return title;
        }

        public TextView getBody() {
            return body;
        }
    }

    public static class LastOrderConfirmViewHolder extends RecyclerView.ViewHolder {
        /**
         * Declared as a TextView, which is enough for the setEnabled, setText and setTextSize
         * calls made during binding.
         */
        private final TextView confirmButton;
        private final LastOrderClickListener listener;

        public LastOrderConfirmViewHolder(@NonNull View itemView, LastOrderClickListener listener) {
            super(itemView);
            this.listener = listener;
            this.confirmButton = itemView.findViewById(R.id.button_confirm);
            // Wired once here. While onBindViewHolder keeps the button disabled it delivers no
            // clicks, so onConfirm fires only for rows whose value was "1".
            confirmButton.setOnClickListener(this::onConfirmClick);

        }

        public TextView getConfirmButton() {
            return confirmButton;
        }

        private void onConfirmClick(@NonNull View v) {
            // The position counts spacer and title/value rows too. It may be
            // RecyclerView.NO_POSITION (-1) if the row is leaving the adapter.
            listener.onConfirm(getAdapterPosition());
        }
    }

    /**
     * Keeps no view references and is never touched by onBindViewHolder.
     */
    public static class LastOrderSpaceViewHolder extends RecyclerView.ViewHolder {

        public LastOrderSpaceViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public interface LastOrderClickListener {
        void onConfirm(int position);
    }
}
