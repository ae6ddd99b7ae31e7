/*
 * Shows company models as rows of label and key. When a row is tapped, it looks up that company's
 * id and passes the id to a ComplaintClickListener. The click handler is set on every bind, and
 * each new handler replaces the one left on a recycled row view. The handler uses the position
 * captured at bind time and reads the id from the list when the tap happens.
 */
package app.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.CompModel;

import java.util.List;

import app.listener.ComplaintClickListener;

/**
 * A company picker whose rows show the label and key. A tap reports the company id to
 * listener.onComplaintClick.
 */
public class CompanyAdapter extends RecyclerView.Adapter<CompanyAdapter.CompanyViewHolder> {

    private List<CompModel> companies;
    private Context context;
    private ComplaintClickListener listener;

    public CompanyAdapter(List<CompModel> companies, Context context, ComplaintClickListener listener) {
        this.companies = companies;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CompanyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_layout, parent, false);
        return new CompanyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CompanyViewHolder holder, int position) {
        CompModel company = companies.get(position);
        holder.title.setText(company.getLabel());
        holder.value.setText(company.getKey());
        // setOnClickListener replaces any handler left from an earlier bind of this recycled view,
        // so each row view holds exactly one handler at a time.
        holder.itemView.setOnClickListener(v -> onItemClick(position, v));
    }

    private void onItemClick(int position, View v) {
        // The id is read from the list when the tap happens. A change to the model at that index
        // made after binding is therefore reflected in the id reported, even though the row shows
        // only the label and key.
        String companyId = companies.get(position).getId();
        listener.onComplaintClick(companyId);
        Log.d("FGHJ", "dasjkhd");
    }

    @Override
    public int getItemCount() {
        return companies.size();
    }

    /**
     * Holder for item_layout, the layout PermissionAdapter also uses: titleOption receives the
     * label and valueOption receives the key.
     */
    public static class CompanyViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView value;

        public CompanyViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.titleOption);
            value = itemView.findViewById(R.id.valueOption);
        }
    }
}
