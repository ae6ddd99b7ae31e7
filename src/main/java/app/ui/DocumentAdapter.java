/*
 * Displays read-only document records by copying eight string fields of each model into the eight
 * TextViews of document_item. The holder looks up all eight views once in its constructor and
 * exposes them through getters. onBindViewHolder overwrites every one of them on each bind, so no
 * text carries over from a recycled row. No click handling is wired, and the single view type
 * means every row uses the same layout.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.DocItemModel;

import java.util.List;

/**
 * Row i shows models.get(i). The list reference is kept as passed, so the caller must notify the
 * adapter after changing the list.
 */
public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.DocumentViewHolder> {
    private final List<DocItemModel> models;

    public DocumentAdapter(List<DocItemModel> models) {
        this.models = models;
    }

    @Override
    public void onBindViewHolder(@NonNull DocumentViewHolder holder, int position) {
        DocItemModel model = models.get(position);
        // The getters decide where each value appears, not the model field names. The head-number
        // view is filled from getType(), and the trailer-type view from getCarHalfNumber(). A
        // remapping has to change both the getter used here and, if needed, the view id in the
        // holder.
        holder.getUpdateDocument().setText(model.getDocCreatedDate());
        holder.getDriverName().setText(model.getDriverName());
        holder.getHeadNumber().setText(model.getType());
        holder.getTrailerType().setText(model.getCarHalfNumber());
        holder.getProcess().setText(model.getDocProccessId());
        holder.getGoodsType().setText(model.getGoodDescription());
        holder.getDocumentNumber().setText(model.getDocNumber());
        holder.getCompanyName().setText(model.getCompanyName());


    }

    @NonNull
    @Override
    public DocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_item, parent, false);
        return new DocumentViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * Caches the eight views so binding avoids repeated findViewById calls. Each id must exist in
     * document_item; otherwise the matching getter returns null and the setText call in
     * onBindViewHolder throws.
     */
    public static class DocumentViewHolder extends RecyclerView.ViewHolder {

        private final TextView updateDocument;
        private final TextView driverName;
        private final TextView headNumber;
        private final TextView trailerType;
        private final TextView process;
        private final TextView goodsType;
        private final TextView documentNumber;
        private final TextView companyName;

        public DocumentViewHolder(@NonNull View itemView) {
            super(itemView);
            this.updateDocument = itemView.findViewById(R.id.upDateDocument);
            this.driverName = itemView.findViewById(R.id.driverNameDocument);
            this.headNumber = itemView.findViewById(R.id.headNumberDocument);
            this.trailerType = itemView.findViewById(R.id.trailerTypeDocument);
            this.process = itemView.findViewById(R.id.processDocument);
            this.goodsType = itemView.findViewById(R.id.goodsTypeDocument);
            this.documentNumber = itemView.findViewById(R.id.documentNumber);
            this.companyName = itemView.findViewById(R.id.companyName);


        }

        public TextView getUpdateDocument() {
            return updateDocument;
        }

        public TextView getDriverName() {
            return driverName;
        }

        public TextView getHeadNumber() {
            return headNumber;
        }

        public TextView getTrailerType() {
            return trailerType;
        }

        public TextView getProcess() {
            return process;
        }

        public TextView getGoodsType() {
            return goodsType;
        }

        public TextView getDocumentNumber() {
            return documentNumber;
        }

        public TextView getCompanyName() {
            return companyName;
        }
    }


}
