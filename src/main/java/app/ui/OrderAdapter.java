/*
 * Renders order entries in three row kinds: a spacer, a title and value row for entries neither
 * confirmed nor cancelled, and an action row with a single button. getItemViewType and
 * onBindViewHolder classify entries by the same flags, so each cast matches the holder built. An
 * action row's tap reports its position to the OrderActionListener; cancel is false when the row's
 * title is the confirm-state text and true for any other title. A userType of "1" colours the
 * confirm button red and sets the confirm-state title when a holder is built.
 */
package app.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.LastOrderModel;

import java.util.List;
import java.util.Objects;

public class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final List<LastOrderModel> orders;
    public final OrderActionListener listener;
    public final String userType;

    public interface OrderActionListener {
        /**
         * Position is the holder's adapter position at the moment of the tap.
         */
        void onConfirmChanged(int position, boolean cancel);
    }

    public OrderAdapter(List<LastOrderModel> orders, OrderActionListener listener,String userType) {
        this.orders = orders;
        this.listener = listener;
        this.userType = userType;
    }
    @Override
    public int getItemViewType(int position) {
        // Flags are checked in order: a space entry is type 2 whatever its other flags; with
        // neither confirm nor cancel set it is 1; otherwise 3. For example, space false, confirm
        // false and cancel true gives 3.
        if(orders.get(position).getSpace()) return 2;
        else if(!orders.get(position).getConfirmState() && !orders.get(position).getCancelState()){
            return 1;
        }
        else {
            return 3;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2, and any other value besides 1 and 3, gets the spacer layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_last_order, parent, false);
            return new LastOrderViewHolder(view);
        }
        else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_confirm_order, parent, false);
            return new ConfirmOrderViewHolder(view, listener,userType);
        }
         else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_order_space, parent, false);
                return new SpaceViewHolder(view);
            }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LastOrderModel order = orders.get(position);
        // Repeats the type 1 test, so the cast always meets a LastOrderViewHolder.
        if (!order.getSpace() && !order.getConfirmState() && !order.getCancelState()) {
            LastOrderViewHolder lastOrderHolder = (LastOrderViewHolder) holder;
            lastOrderHolder.getTitleView().setText(order.getTitle());
            lastOrderHolder.getBodyView().setText(order.getValue());
        }
        else if(order.getConfirmState()){
            ConfirmOrderViewHolder confirmHolder = (ConfirmOrderViewHolder) holder;
                confirmHolder.getConfirmButton().setEnabled(true);
            confirmHolder.getConfirmButton().setText(R.string.confirm);
            // Objects.equals lets userType be null without throwing.
            if(Objects.equals(userType, "1"))confirmHolder.getConfirmButton().setTextColor(Color.parseColor("#FF0000"));
            confirmHolder.getConfirmButton().setTextSize(18.0f);
            // The same literal onConfirmClicked compares against, so a tap on this row reports
            // cancel as false.
            confirmHolder.getConfirmTitle().setText("ترغب في التحميل");
        } else if (order.getCancelState()) {
            ConfirmOrderViewHolder confirmHolder = (ConfirmOrderViewHolder) holder;
            confirmHolder.getConfirmButton().setEnabled(true);
            confirmHolder.getConfirmButton().setText("الغاء");
            confirmHolder.getConfirmButton().setTextSize(18.0f);
            // A title different from the confirm-state text, so a tap on this row reports cancel
            // as true.
            confirmHolder.getConfirmTitle().setText("الغاء التحميل");
        }

    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    public static class LastOrderViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleText, bodyText;

        public LastOrderViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.title_order);
            bodyText = itemView.findViewById(R.id.body_order);
        }

        public TextView getTitleView() {
            return titleText;
        }

        public TextView getBodyView() {
            return bodyText;
        }
    }


    public static class ConfirmOrderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Both views are typed as TextView, so the button id may refer to any TextView subclass in
         * the layout.
         */
        public final TextView  confirmButton, titleText;
        public final OrderActionListener listener;
        public final String role;

        public ConfirmOrderViewHolder(View itemView, OrderActionListener listener,String role) {
            super(itemView);
            this.listener = listener;
            this.role = role;
            confirmButton = itemView.findViewById(R.id.button_confirm);
            titleText = itemView.findViewById(R.id.title_order);
            // Here role must not be null, unlike the null-tolerant check in onBindViewHolder.
            if(role.equals("1"))titleText.setText("ترغب في التحميل");
            confirmButton.setOnClickListener(this::onConfirmClicked);
        }

        private void onConfirmClicked(View v) {
            // The result depends on the title text set last, by the constructor or the latest
            // bind.
            if (titleText.getText().equals("ترغب في التحميل")) {
                listener.onConfirmChanged(getAdapterPosition(), false);
            } else {
                listener.onConfirmChanged(getAdapterPosition(), true);
            }
        }

        public TextView getConfirmButton() {
            return confirmButton;
        }

        public TextView getConfirmTitle() {
            return titleText;
        }
    }
    /**
     * Holds no views; the spacer layout only takes up room in the list.
     */
    public static class SpaceViewHolder extends RecyclerView.ViewHolder {
        public SpaceViewHolder(View itemView) {
            super(itemView);
        }
    }

}
