/*
 * Shows an outer list in which each row holds its own nested RecyclerView over that row's inner
 * list, displayed by a CompanyAdapter. Complaint clicks from every inner adapter reach this
 * adapter's onComplaintClick, which hands the id on to the listener given at construction.
 */
package app.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.OuterCompModel;

import java.util.List;

import app.listener.ComplaintClickListener;

public class OuterCompAdapter extends RecyclerView.Adapter<OuterCompAdapter.OuterViewHolder> implements ComplaintClickListener {

    /**
     * Kept by reference; each bind reads the inner list of the entry at that position.
     */
    public List<OuterCompModel> items;
    public Context context;
    public ComplaintClickListener listener;

    public OuterCompAdapter(List<OuterCompModel> items, Context context, ComplaintClickListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public OuterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.outer_item, parent, false);
        return new OuterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OuterViewHolder holder, int position) {
        OuterCompModel model = items.get(position);
        // A fresh inner adapter and layout manager are set on each bind, so a recycled row shows
        // only the inner list of its new entry.
        CompanyAdapter innerAdapter = new CompanyAdapter(model.getInnerList(), context,this::onComplaintClick);
        holder.innerRecycler.setLayoutManager(new LinearLayoutManager(context));
        // The position is captured when the row is bound, so it matches the row only until the
        // list changes and the row is rebound.
        holder.detailsLayout.setOnClickListener(v -> {
            onDetailsClicked(position, v);
        });

        holder.innerRecycler.setAdapter(innerAdapter);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class OuterViewHolder extends RecyclerView.ViewHolder {
        public RecyclerView innerRecycler;
        public LinearLayout detailsLayout;

        public OuterViewHolder(View itemView) {
            super(itemView);
            innerRecycler = itemView.findViewById(R.id.innerRecyclerView);
            detailsLayout = itemView.findViewById(R.id.detais);

        }
    }

    private void onDetailsClicked(int position, View view) {
        OuterCompModel model = items.get(position);
        model.getInnerList().get(0).getId();
        Log.d("FGHJ","dasjkhd");
    }

    @Override
    public void onComplaintClick(String id) {
        // Every inner complaint click ends here, and listener must be non-null to receive it.
        listener.onComplaintClick(id);
    }


}
