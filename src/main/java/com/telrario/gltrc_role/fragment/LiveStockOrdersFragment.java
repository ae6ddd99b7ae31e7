/*
 * Fetches this vehicle's livestock orders with a POST and turns each order object into one list
 * row per key plus a blank spacer row, then shows them in a RecyclerView. Tapping a row scans the
 * earlier rows for the latest "pid" and "oid" values, asks for a phone number in a dialog, and
 * posts a confirmation, after which the list is fetched again. onViewCreated sets carId, the
 * progress dialog and the request queue, so it must run before loadOrders or sendConfirmation. The
 * network callbacks write straight into the view fields set there.
 */
package com.telrario.gltrc_role.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.LastOrderAdapter;

import util.AppUtils;
import util.RequestManager;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.LastOrderModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * Shows the live stock orders and lets the user confirm an order
 * together with a phone number.
 */
public class LiveStockOrdersFragment extends Fragment {

    /**
     * Set in onAttach and used by every request, dialog and toast, so none of them work before the
     * fragment is attached.
     */
    public Context context;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public TextView messageView;
    public TextView notesView;
    public TextView notes2View;
    public RequestQueue requestQueue;
    public AlertDialog progressDialog;
    public String carId;
    public String text = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroy() {
        // The tag must match the one loadOrders passes to setTag. If the two differ, the pending orders
        // request is not cancelled here.
        RequestManager.getInstance(context).cancelAll("LastOrderFragment");
        // A confirmation still in flight is dropped too, so its reply cannot reach a fragment that
        // is gone.
        RequestManager.getInstance(context).cancelAll("CONFIRM");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_stock_orders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.orders_recycler);
        progressBar = view.findViewById(R.id.progressBarOrders);
        messageView = view.findViewById(R.id.orders_message);
        notesView = view.findViewById(R.id.note);
        notes2View = view.findViewById(R.id.note2);

        // Falls back to "0" when no carId is stored. The value is sent as car_head_number by both
        // the orders request and the confirmation request.
        carId = context.getSharedPreferences("login", Context.MODE_PRIVATE)
                .getString("carId", "0");

        // Kept as an AlertDialog. sendConfirmation shows it, and both confirmation callbacks
        // dismiss it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("تحميل");

        requestQueue = RequestManager.getInstance(context).getRequestQueue();

        loadOrders();
    }

    public final void loadOrders() {
        // Volley calls getParams when it builds the form body, so uid and carId are read at send
        // time and not when the request object is created.
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://api.example/api/v1/livestock/orders",
                this::handleOrdersResponse,
                this::handleOrdersError
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("car_head_number", carId);
                Log.d("****Response", params.toString());
                return params;
            }
        };
        // This is the same string that onDestroy cancels, so change both together.
        request.setTag("LastOrderFragment");
        // 2500 ms timeout with one retry. With a 1.0 backoff multiplier the retry's timeout grows
        // to 5000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 1, 1.0f));
        requestQueue.add(request);
    }

    private void handleOrdersResponse(String response) {
        // An empty body leaves the progress bar spinning with no message shown.
        if (response.isEmpty()) {
            return;
        }
        try {
            Log.d("****Response", response);
            parseOrders(response);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("****Response", e.toString());
            showError(getString(R.string.error));
        }
    }

    private void handleOrdersError(VolleyError error) {
        error.printStackTrace();
        showError(getString(R.string.error));
    }

    public final void parseOrders(String jsonResponse) throws JSONException {
        List<LastOrderModel> modelList = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(jsonResponse);
        // The comparison is against the string "200". A numeric 200 in the JSON is turned into
        // that string by getString.
        String status = jsonObject.getString("status");
        String message = jsonObject.getString("msg");
        String note = jsonObject.getString("notes");
        String note2 = jsonObject.getString("notes2");
        // The notes are written before the status check, so they appear even when the server
        // reports an error.
        notesView.setText(note);
        notes2View.setText(note2);

        if (status.equals("200")) {
            JSONArray data = jsonObject.getJSONArray("data");
            // Example: data [{"pid":"7","oid":"3",<confirm key>:"x"}] gives four rows: pid, oid,
            // the confirm row, then a spacer. The rows follow the order that keys() returns, and
            // onOrderClicked relies on that order.
            for (int i = 0; i < data.length(); i++) {
                JSONObject order = data.getJSONObject(i);
                Iterator<String> keys = order.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    LastOrderModel orderModel = new LastOrderModel();
                    orderModel.setTitle(key);
                    orderModel.setValue(order.optString(key));
                    // Only the row whose key equals the confirm title gets the confirm flag. Every
                    // other key becomes a plain title/value row.
                    if (key.equals("تثبيت")) {
                        orderModel.setConfirmState(true);
                    }
                    modelList.add(orderModel);
                }
                LastOrderModel lineBreak = new LastOrderModel();
                lineBreak.setSpace(true);
                modelList.add(lineBreak);
            }
            showOrders(modelList);
            // This runs only on success. An empty data array gives an empty list and a hidden
            // progress bar.
            progressBar.setVisibility(View.GONE);
        } else {
            showError(message);
        }
    }

    public final void showOrders(List<LastOrderModel> modelList) {
        // The click lambda captures this modelList, so the position it receives indexes the same
        // flattened rows that onOrderClicked scans.
        LastOrderAdapter adapter = new LastOrderAdapter(modelList, position -> onOrderClicked(modelList, position));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    public final void showError(String message) {
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }

    /**
     * Example: with rows [pid=7, oid=3, confirm, spacer, pid=9, oid=4, confirm, spacer], clicking
     * position 6 scans rows 0 to 5 and ends with pid 9 and oid 4. At position 0 the loop never
     * runs, both ids stay empty, and no dialog opens.
     */
    private void onOrderClicked(List<LastOrderModel> modelList, int position) {
        String shipmentId = "";
        String orderId = "";

        // The last "pid" and "oid" entries before the clicked row belong to its order
        for (int i = 0; i < position; i++) {
            LastOrderModel model = modelList.get(i);
            if (model.getTitle() != null && model.getTitle().equals("pid")) {
                shipmentId = model.getValue();
            }
            if (model.getTitle() != null && model.getTitle().equals("oid")) {
                orderId = model.getValue();
            }
        }

        if (shipmentId != null && !shipmentId.isEmpty() && orderId != null && !orderId.isEmpty()) {
            showConfirmDialog(shipmentId, orderId);
        }
    }

    public final void showConfirmDialog(String pid, String oid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        // The phone field exists only inside this dialog. TYPE_CLASS_PHONE brings up the phone
        // keypad.
        EditText numberInput = new EditText(context);
        numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        numberInput.setHint("أدخل رقم الهاتف هنا");

        builder.setTitle("تثبيت");
        builder.setMessage("هل أنت متأكد من رغبتك بالتثبيت ؟");
        builder.setView(numberInput);

        // The text is read and trimmed when the positive button is pressed. Nothing checks it, so
        // an empty field is sent as an empty ph.
        builder.setPositiveButton("موافق", (dialog, which) ->
                onConfirmClicked(pid, oid, numberInput.getText().toString().trim(), dialog, which));
        // A null listener means the negative button only closes the dialog.
        builder.setNegativeButton("إلغاء", null);
        builder.create().show();
    }

    private void onConfirmClicked(String pid, String oid, String phone, DialogInterface dialogInterface, int which) {
        sendConfirmation(pid, oid, phone);
    }

    public final void sendConfirmation(String pid, String oid, String phone) {
        // The dialog is shown before the request is queued. Each confirmation callback dismisses
        // it, whether it succeeds or fails.
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://api.example/api/v1/livestock/confirm-by-pid",
                this::handleConfirmResponse,
                this::handleConfirmError
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("token", AppUtils.getToken(context));
                params.put("pid", pid);
                params.put("oid", oid);
                // The mac parameter carries the device's ANDROID_ID from readAndroidId, not a
                // network hardware address.
                params.put("mac", readAndroidId());
                params.put("ph", phone);
                params.put("car_head_number", carId);
                // A copy without the token is what gets logged, so the token never reaches logcat.
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("token");
                Log.d("****Response", loggedParams.toString());
                return params;
            }
        };
        request.setTag("CONFIRM");
        // No retry: a confirmation the server is slow to answer must not be sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
        requestQueue.add(request);
    }

    /**
     * The server's msg is toasted whatever its status, and the list is reloaded on every path
     * here, including an empty body and a parse failure.
     */
    private void handleConfirmResponse(String response) {
        progressDialog.dismiss();
        if (response.isEmpty()) {
            refreshOrders();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            String message = jsonObject.getString("msg");
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            showToast(getString(R.string.error));
            Log.d("****Response", e.toString());
            e.printStackTrace();
        }
        refreshOrders();
    }

    /**
     * A network failure does not reload the list, so the rows stay as they were before the
     * confirmation.
     */
    private void handleConfirmError(VolleyError error) {
        progressDialog.dismiss();
        showToast(getString(R.string.error));
        Log.d("****Response", error.toString());
        error.printStackTrace();
    }

    /**
     * The response is delivered asynchronously on the main thread. Clearing the adapter and
     * showing the progress bar after queueing therefore still happens before the new list arrives.
     * messageView is not hidden, so an earlier error text stays visible.
     */
    public final void refreshOrders() {
        loadOrders();
        recyclerView.setAdapter(null);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * On Android 8 and later this value is scoped to the app's signing key and the user, not only
     * to the device.
     */
    public final String readAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public final void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
