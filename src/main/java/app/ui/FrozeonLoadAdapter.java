/*
 * Lists loads with a title, notes, number, country, a reformatted date, and a send button whose
 * label is the model's message. When getAllow() is 1 the send button is enabled with the layout's
 * own background. Any other value disables it and shows the doneflag drawable. Taps reach
 * LoadClickListener.onSend with the row's adapter position. Each holder saves its button's
 * original background when it is constructed, so binding can switch between the two looks in
 * either direction.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.FrozeonLoadMode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FrozeonLoadAdapter extends RecyclerView.Adapter<FrozeonLoadAdapter.LoadViewHolder> {
    private final List<FrozeonLoadMode> loads;
    private final LoadClickListener listener;
    /**
     * Used only to load the doneflag drawable for disallowed rows during binding.
     */
    private final Context context;

    public FrozeonLoadAdapter(List<FrozeonLoadMode> loads, LoadClickListener listener, Context context) {
        this.loads = loads;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull LoadViewHolder holder, int position) {
        FrozeonLoadMode load = loads.get(position);
        holder.body.setText(load.getTitle());
        holder.note.setText(load.getNotes());
        holder.loadNumber.setText(load.getNumber());
        holder.country.setText(load.getCountry_name());
        holder.sendButton.setText(load.getMessage());
        // The date is parsed with the input pattern and shown as a date only. For example,
        // YYYY-MM-DDThh:mm:ss becomes YYYY-MM-DD. Both formatters are created on each bind and use
        // the default locale and time zone. Because parsing and formatting use the same zone, the
        // calendar day stays the same.
        String inputFormat = "yyyy-MM-dd'T'HH:mm:ss";
        String outputFormat = "yyyy-MM-dd";
        SimpleDateFormat parser = new SimpleDateFormat(inputFormat);
        try {
            // DateFormat.parse(String) needs only a matching prefix, so any text after the seconds
            // field, such as fractional seconds, is ignored rather than causing a failure.
            Date date = parser.parse(load.getDate());
            SimpleDateFormat formatter = new SimpleDateFormat(outputFormat);
            String outputDateStr = formatter.format(date);
            holder.date.setText(outputDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Only the exact value 1 allows sending. For example, 0 or 2 both take the else branch and
        // disable the button.
        if (load.getAllow() == 1){
            holder.sendButton.setEnabled(true);
            // A holder recycled from a disallowed row still has the doneflag background.
            holder.sendButton.setBackground(holder.sendBackground);
            holder.sendButton.setTextColor(Color.parseColor("#3a475c"));

        }
        else {
            // A disabled button does not deliver clicks, so onSend is reached only from rows whose
            // getAllow() is 1.
            holder.sendButton.setEnabled(false);
            holder.sendButton.setBackgroundColor(Color.parseColor("#f6f6f6"));
            Drawable icon = ContextCompat.getDrawable(context, R.drawable.doneflag);
            holder.sendButton.setBackground(icon);
            holder.sendButton.setTextColor(Color.parseColor("#3a475c"));

        }
    }

    @NonNull
    @Override
    public LoadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.load_item, parent, false);
        return new LoadViewHolder(view, listener);
    }

    @Override
    public int getItemCount() {
        return loads.size();
    }

    public static class LoadViewHolder extends RecyclerView.ViewHolder {
        private final TextView body;
        private final TextView loadNumber;
        private final TextView country;
        private final TextView note;
        private final TextView date;
        private final Button sendButton;
        /**
         * Captured before any bind changes the background, so it holds the background defined by
         * load_item. Allowed rows restore this drawable.
         */
        private final Drawable sendBackground;


        public LoadViewHolder(@NonNull View itemView, LoadClickListener listener) {
            super(itemView);
            body = itemView.findViewById(R.id.loadBody);
            loadNumber = itemView.findViewById(R.id.loadNumberBody);
            country = itemView.findViewById(R.id.countryLoad);
            note = itemView.findViewById(R.id.noteLoad);
            date = itemView.findViewById(R.id.datLoad);
            sendButton = itemView.findViewById(R.id.sendLoad);
            sendBackground = sendButton.getBackground();
            sendButton.setOnClickListener(view -> onSendClick(listener, view));


        }

        private void onSendClick(LoadClickListener listener, View view) {
            // Reports the adapter position, which is RecyclerView.NO_POSITION (-1) if the row is
            // no longer in the adapter.
            listener.onSend(getAdapterPosition());
        }
    }

    public interface LoadClickListener {
        void onSend(int position);
    }
}
