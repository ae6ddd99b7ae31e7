/*
 * Renders live-stock details as a mixed list of spacer, title/value and confirm rows, reusing the
 * item_last_order, item_confirm_order and item_order_space layouts. getItemViewType picks 2 for
 * spacers, 3 for confirm rows and 1 otherwise. onCreateViewHolder builds the matching holder, and
 * onBindViewHolder casts it after testing the model's flags. The confirm holder forwards taps to
 * LiveStockClickListener.onConfirm with the row's adapter position.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.LiveStockList;

import java.util.List;

public class LiveStockAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<LiveStockList> liveStocks;
    private final LiveStockClickListener listener;

    public LiveStockAdapter(List<LiveStockList> liveStocks, LiveStockClickListener listener) {
        this.liveStocks = liveStocks;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Space is tested first, so a model flagged as both spacer and confirm gets type 2.
        if(liveStocks.get(position).getSpace())
            return 2;
        else if (liveStocks.get(position).getConfirmState())
            return 3;
        else return 1;    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LiveStockList model = liveStocks.get(position);
        // Plain rows put the title into title_order and the value into body_order, the same view
        // ids the order screen's layout uses.
        if (!model.getSpace() && !model.getConfirmState()) {
            LiveStockViewHolder viewHolder = (LiveStockViewHolder) holder;
            viewHolder.getTitle().setText(model.getTitle());
            viewHolder.getBody().setText(model.getValue());
        } else if (model.getConfirmState()) {
            LiveStockConfirmViewHolder viewHolder = (LiveStockConfirmViewHolder) holder;
            // A value of "1" means the row can be confirmed: the button is enabled and shows the
            // confirm string at 18sp. Any other non-null value becomes the disabled button's text
            // at 14sp. For example, value "2" renders the text "2" and the button ignores taps.
            if(model.getValue().equals("1")){
                viewHolder.getConfirmButton().setEnabled(true);
                viewHolder.getConfirmButton().setText(R.string.confirm);
                viewHolder.getConfirmButton().setTextSize(18);
            }

            else if(!model.getValue().equals("1")){
                viewHolder.getConfirmButton().setEnabled(false);
                viewHolder.getConfirmButton().setText(model.getValue());
                viewHolder.getConfirmButton().setTextSize(14);
            }    }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Any code other than 1 or 3 inflates the spacer layout.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_last_order, parent, false);
            return new LiveStockAdapter.LiveStockViewHolder(view);
        } else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_confirm_order, parent, false);
            return new LiveStockConfirmViewHolder(view, listener);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_space, parent, false);
            return new LiveStockAdapter.LiveStockSpaceViewHolder(view);
        }

    }

    @Override
    public int getItemCount() {
        return liveStocks.size();
    }

    public static class LiveStockViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView body;

        public LiveStockViewHolder(@NonNull View itemView) {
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

    /**
     * Holds the listener for its whole life and sets the click handler once. Rebinding changes
     * only the button's text, size and enabled state.
     */
    public static class LiveStockConfirmViewHolder extends RecyclerView.ViewHolder {
        private final TextView confirmButton;
        private final LiveStockClickListener listener;

        public LiveStockConfirmViewHolder(@NonNull View itemView, LiveStockClickListener listener) {
            super(itemView);
            this.listener = listener;
            this.confirmButton = itemView.findViewById(R.id.button_confirm);
            confirmButton.setOnClickListener(this::onConfirmClick);

        }

        public TextView getConfirmButton() {
            return confirmButton;
        }

        private void onConfirmClick(@NonNull View v) {
            // The position counts every row, including spacers. It is RecyclerView.NO_POSITION
            // (-1) if the row is being removed.
            listener.onConfirm(getAdapterPosition());
        }
    }

    /**
     * Spacer rows keep no views and are not bound.
     */
    public static class LiveStockSpaceViewHolder extends RecyclerView.ViewHolder {

        public LiveStockSpaceViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * The position is an index into liveStocks, where spacer and title/value rows also take
     * indices.
     */
    public interface LiveStockClickListener {
        void onConfirm(int position);
    }
}
