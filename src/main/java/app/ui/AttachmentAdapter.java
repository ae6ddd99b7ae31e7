/*
 * Shows one row per attachment string. Strings ending in "jpeg" or "jpg" load as images with
 * Glide. Other valid URLs show a button that opens the URL with an ACTION_VIEW intent, and strings
 * that are not URLs show neither view. The button's URL is looked up by the holder's position when
 * it is tapped, not stored at bind time.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {
    /**
     * Kept by reference, not copied; changes made by the caller appear only after the adapter is
     * notified.
     */
    public final ArrayList<String> attachmentUrls;

    public AttachmentAdapter(ArrayList<String> attachmentUrls) {
        this.attachmentUrls = attachmentUrls;
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_attachment, parent, false);
        return new AttachmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int position) {
        // Only strings that URLUtil accepts as URLs are bound; other rows show neither view, so a
        // recycled holder keeps nothing of its earlier row.
        if (!URLUtil.isValidUrl(attachmentUrls.get(position))) {
            holder.openButton.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            return;
        }
        // The suffix check is case-sensitive and needs no dot, so "a.JPG" takes the button branch
        // while "…/getjpeg" loads as an image.
        if (attachmentUrls.get(position).endsWith("jpeg") || attachmentUrls.get(position).endsWith("jpg")) {
            // a recycled holder may still show the open button of a non-image item
            holder.openButton.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
            // Loads into the holder's ImageView, showing the placeholder drawable until the image
            // arrives.
            Glide.with(holder.imageView.getContext())
                    .load(attachmentUrls.get(position))
                    .placeholder(R.drawable.placeholder)
                    .into(holder.imageView);
        } else {
            // Hides any image a recycled holder showed for an earlier JPEG row.
            holder.openButton.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return attachmentUrls.size();
    }

    public class AttachmentViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;
        public final Button openButton;

        public AttachmentViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_attachment);
            openButton = itemView.findViewById(R.id.open_attachment);
            // Set once per holder; the URL is resolved when clicked, so the listener follows
            // whatever row the holder is bound to.
            openButton.setOnClickListener(v -> openAttachment(itemView, v));
        }

        private void openAttachment(View view, View v1) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The position is read at click time, so the intent uses the URL of the row
                // currently shown.
                intent.setData(Uri.parse(attachmentUrls.get(getAdapterPosition())));

                view.getContext().startActivity(intent);

            } catch (ActivityNotFoundException e) {
                // Raised when no installed app can handle the URI; a long toast is shown in place
                // of a crash.
                Toast.makeText(view.getContext(), "حدث خطأ", Toast.LENGTH_LONG).show();
            }
        }
    }
}
