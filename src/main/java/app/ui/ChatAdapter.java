/*
 * Shows a chat as a list in two row layouts, user messages and system messages, chosen by each
 * message's isSystemMessage flag. getItemViewType, onCreateViewHolder and onBindViewHolder share
 * that flag, so each row is bound by the holder class built for it. Tapping a system message's
 * speaker icon passes that message's text to speak on the DriverBotChat hosting the list.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.DriverBotChat;
import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.Message;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read on every bind and every speaker tap; the adapter must be notified after it changes.
     */
    public List<Message> messages;

    public ChatAdapter(List<Message> messages, DriverBotChat context ) {
        this.messages = messages;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks a system message and 0 a user message; onCreateViewHolder builds the user layout
        // only for 0.
        return messages.get(position).isSystemMessage() ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_user_message, parent, false);
            return new UserMessageViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_system_message, parent, false);
            return new SystemMessageViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Message message = messages.get(position);
        // The holder class follows the view type, so this check picks the same kind
        // getItemViewType chose for the position.
        if (holder instanceof UserMessageViewHolder) {
            ((UserMessageViewHolder) holder).bind(message);
        } else {
            ((SystemMessageViewHolder) holder).bind(message);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    // ViewHolder لرسائل المستخدم
    public class UserMessageViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public UserMessageViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textUserMessage);
        }

        public void bind(Message message) {
            // Sets only the text; the user layout has no other bound state.
            textView.setText(message.getContent());
        }
    }

    // ViewHolder لرسائل النظام
    public class SystemMessageViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public ImageView speakerIcon;

        public SystemMessageViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textSystemMessage);
            speakerIcon = itemView.findViewById(R.id.speakerIcon);

            speakerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Looked up at tap time because a holder is rebound to different rows as the
                    // list scrolls.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) { // Check for valid adapter position
                        // The cast below requires the item view's context to be a DriverBotChat;
                        // any other context throws ClassCastException.
                        Message message = messages.get(position);
                        ((DriverBotChat) itemView.getContext()).speak(message.getContent());
                    }
                }
            });
        }

        public void bind(Message message) {
            textView.setText(message.getContent());
        }
    }

}
