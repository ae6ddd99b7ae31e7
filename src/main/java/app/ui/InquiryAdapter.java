/*
 * Shows inquiry records as read-only rows. Each model's title, body, answer, status and date are
 * set into the five views of item_inquiry. Every bind overwrites all five views, and there is no
 * click handling or view-type switching.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.InquiryData;

import java.util.List;

public class InquiryAdapter extends RecyclerView.Adapter<InquiryAdapter.InquiryViewHolder> {
    private final List<InquiryData> inquiries;

    public InquiryAdapter(List<InquiryData> inquiries) {
        this.inquiries = inquiries;
    }

    @Override
    public void onBindViewHolder(@NonNull InquiryViewHolder holder, int position) {
        InquiryData model = inquiries.get(position);
        // The description view shows getBody() and the reply view shows getAnswer(). Each value is
        // used as returned, with no trimming or formatting.
        holder.title.setText(model.getTitle());
        holder.description.setText(model.getBody());
        holder.reply.setText(model.getAnswer());
        holder.status.setText(model.getStatus());
        holder.date.setText(model.getDate());
    }

    @NonNull
    @Override
    public InquiryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inquiry, parent, false);
        return new InquiryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return inquiries.size();
    }

    /**
     * Views are looked up once per holder. Each id must exist in item_inquiry; otherwise the field
     * is null and the matching setText call in onBindViewHolder throws.
     */
    public static class InquiryViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView description;
        private final TextView status;
        private final TextView reply;
        private final TextView date;


        public InquiryViewHolder(@NonNull View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.titleInquiry);
            this.description = itemView.findViewById(R.id.descriptionInquiry);
            this.status = itemView.findViewById(R.id.statuesInquiry);
            this.reply = itemView.findViewById(R.id.replayInquiry);
            this.date = itemView.findViewById(R.id.dateInquiry);
        }
    }
}
