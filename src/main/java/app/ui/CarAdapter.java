/*
 * Binds a list of car models to rows that show the head number and the queue date. Each row has a
 * switch button and a remove button, and each button reports the row's adapter position to a
 * CarActionListener. onCreateViewHolder hands the listener to each new holder, which wires both
 * buttons once. onBindViewHolder only sets the text and button visibility. The adapter keeps the
 * caller's list reference, so after changing that list the caller has to call the adapter's notify
 * methods.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.MyCarModel;

import java.util.List;

/**
 * Lists cars. The row whose head number equals currentCarId gets no switch or remove buttons.
 */
public class CarAdapter extends RecyclerView.Adapter<CarAdapter.CarViewHolder> {
    private final List<MyCarModel> cars;
    private final CarActionListener listener;
    /**
     * Compared with equals() against every row's head number during binding, so it must be
     * non-null, or the first bind throws NullPointerException.
     */
    private final String currentCarId;


    public CarAdapter(List<MyCarModel> cars, String currentCarId, CarActionListener listener) {
        this.cars = cars;
        this.currentCarId = currentCarId;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull CarViewHolder holder, int position) {
        MyCarModel car = cars.get(position);
        holder.headId.setText(car.getVehicleHeadNumber());
        holder.queueDate.setText(car.getVehicleQueueDate());
        // This is an exact, case-sensitive match. For example, currentCarId "A1" hides the buttons
        // on a row whose head number is "A1" but not on one whose head number is "a1".
        if (currentCarId.equals(cars.get(position).getVehicleHeadNumber())) {
            holder.removeButton.setVisibility(View.GONE);
            holder.switchButton.setVisibility(View.GONE);
        } else {
            // Recycled holders may have had their buttons hidden
            holder.removeButton.setVisibility(View.VISIBLE);
            holder.switchButton.setVisibility(View.VISIBLE);
        }

    }

    @NonNull
    @Override
    public CarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_car, parent, false);
        return new CarViewHolder(view, listener);
    }

    @Override
    public int getItemCount() {
        return cars.size();
    }

    public static class CarViewHolder extends RecyclerView.ViewHolder {
        private final TextView headId;
        private final TextView queueDate;
        private final TextView carId;
        private final Button switchButton;
        private final Button removeButton;

        public CarViewHolder(@NonNull View itemView, CarActionListener listener) {
            super(itemView);
            this.headId = itemView.findViewById(R.id.car_head_id);
            this.queueDate = itemView.findViewById(R.id.car_queue_date);
            this.carId = itemView.findViewById(R.id.car_id);
            this.switchButton = itemView.findViewById(R.id.add_car_item);
            this.removeButton = itemView.findViewById(R.id.remove_car_item);
            // Handlers are attached once per holder, not on every bind. The lambdas therefore read
            // the position when the click happens instead of keeping an index captured at bind
            // time.
            switchButton.setOnClickListener(view -> onSwitchClick(listener, view));
            removeButton.setOnClickListener(view -> onRemoveClick(listener, view));
        }

        private void onSwitchClick(CarActionListener listener, @NonNull View view) {
            // getAdapterPosition() returns RecyclerView.NO_POSITION (-1) when the row has no
            // current adapter position, for example while it is being removed, so onSwitch and
            // onRemove may receive -1.
            listener.onSwitch(getAdapterPosition());
        }

        private void onRemoveClick(CarActionListener listener, @NonNull View view) {
            listener.onRemove(getAdapterPosition());
        }


    }

    /**
     * Both callbacks receive an index into the adapter's list, not a car identifier. The
     * implementer maps the index back to the list it passed in.
     */
    public interface CarActionListener {

        void onSwitch(int position);
        void onRemove(int position);
    }
}
