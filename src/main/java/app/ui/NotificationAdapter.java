/*
 * Shows notifications with the body, title and date trimmed of surrounding whitespace. A tap on
 * the row's card is reported to NotificationClickListener with the row's adapter position. The
 * holder wires the click once in its constructor; binding only sets text. Each bind rewrites all
 * three text views.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.NotificationData;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    private final List<NotificationData> notifications;
    private final NotificationClickListener listener;


    public NotificationAdapter(List<NotificationData> notifications, NotificationClickListener listener) {
        this.notifications = notifications;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
        NotificationData model = notifications.get(position);
        // trim() is called directly on each getter's result, so body, title and date must be
        // non-null. For example, "  Hello\n" is displayed as "Hello".
        holder.data.setText(model.getBody().trim());
        holder.title.setText(model.getTitle().trim());
        holder.date.setText(model.getDate().trim());
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        return new NotificationViewHolder(view, listener);

    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public static class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView data;
        private final TextView date;
        private final TextView title;
        private final CardView card;
        private final NotificationClickListener listener;

        public NotificationViewHolder(@NonNull View itemView, NotificationClickListener listener) {
            super(itemView);
            this.card = itemView.findViewById(R.id.cardViewNotification);
            this.data = itemView.findViewById(R.id.notification_data);
            this.date = itemView.findViewById(R.id.notification_date);
            this.title = itemView.findViewById(R.id.notification_title);
            this.listener = listener;
            // Only the view with id cardViewNotification receives the handler; the three text
            // views get none of their own.
            card.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // The position is passed on as it is, so the listener may see RecyclerView.NO_POSITION
            // (-1) for a row that is being removed.
            listener.onNotificationClick(getAdapterPosition());
        }
    }

    public interface NotificationClickListener {
        void onNotificationClick(int position);
    }
}
