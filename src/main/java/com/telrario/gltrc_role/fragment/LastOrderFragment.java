/*
 * Shows today's orders for the logged-in user as a list of title/value rows and lets the user
 * confirm one. Once the view exists, it reads carId from the "login" preferences, builds the
 * progress dialog and request queue, then posts uid and token to the orders endpoint. A "200"
 * reply is flattened into rows, and its "url" field is kept as the endpoint for confirmations.
 * Clicking a row finds the nearest permit number above it, asks for a phone number, posts the
 * confirmation, then reloads the list. Any other status, bad body or network failure shows a
 * message in messageView.
 */
package com.telrario.gltrc_role.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.LastOrderAdapter;

import util.AppUtils;
import util.RequestManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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

public class LastOrderFragment extends Fragment {

    public  AlertDialog progressDialog;
    public RecyclerView ordersRecycler;
    public Context context;
    public RequestQueue requestQueue;
    public String carId ;
    /**
     * Confirmation endpoint, copied from the "url" field of the last parsed "200" list reply; it
     * stays "" until one arrives, and submitConfirmation posts to whatever it holds at that
     * moment.
     */
    public String url = "";
    public ProgressBar progressBar;
    public TextView messageView;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_last_order, container, false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroy() {
        // Cancelled requests never reach their listeners, so list and confirmation responses
        // cannot touch the fragment after it is gone.
        RequestManager.getInstance(context).cancelAll("LastOrderFragment");
        RequestManager.getInstance(context).cancelAll("CONFIRM");
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ordersRecycler = view.findViewById(R.id.orders_recycler);
        progressBar = view.findViewById(R.id.progressBarOrders);
        messageView = view.findViewById(R.id.orders_message);
        // Falls back to "0" when no carId was stored; the value is sent as car_head_number with
        // each confirmation.
        carId = context.getSharedPreferences("login",
                Context.MODE_PRIVATE).getString("carId", "0");
        // Shown only while a confirmation is in flight; both confirmation listeners dismiss it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("تحميل");
        requestQueue = RequestManager.getInstance(context).getRequestQueue();

        loadOrders();
    }

    public final void loadOrders() {
        // This local shadows the url field: the list endpoint is fixed, and the field is used only
        // for confirmations.
        String url = "https://transport.example/portal/app/order/today";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                this::handleOrdersResponse, this::handleOrdersError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("custom_token", AppUtils.getToken(context));
                return params;
            }
        };
        request.setTag("LastOrderFragment");
        // A 2500 ms timeout with the library's default retry count and backoff; unlike the
        // confirmation, this read-only request may be resent.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    private void handleOrdersResponse(String response) {
        // An empty body does nothing, so the spinner stays visible and no message appears.
        if (!response.isEmpty())
            try {
                parseOrders(response);
            } catch (JSONException e) {
                e.printStackTrace();
                showError(getString(R.string.error));
            }
    }

    private void handleOrdersError(VolleyError error) {
        error.printStackTrace();
        showError(getString(R.string.error));
    }

    /**
     * Each order object becomes one row per key, in the order keys() yields them, followed by a
     * spacer row. For example, data [{"رقم الأذن":"12","تثبيت":"x"}] gives rows رقم الأذن=12,
     * تثبيت=x (flagged as confirm), then a spacer. A missing "status" or "msg" throws
     * JSONException to the caller.
     */
    public final void parseOrders(String response) throws JSONException {
        List<LastOrderModel> orders = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(response);
        String status = jsonObject.getString("status");
        String message = jsonObject.getString("msg");
        if (status.equals("200")) {
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    LastOrderModel item = new LastOrderModel();
                    item.setTitle(key);
                    // optString turns a missing or null value into text rather than throwing.
                    item.setValue(object.optString(key));
                    if (key.equals("تثبيت")) {
                        item.setConfirmState(true);
                    }
                    orders.add(item);
                }

                // separator row after each order
                LastOrderModel item = new LastOrderModel();
                item.setSpace(true);
                orders.add(item);
            }

            showOrders(orders);
            progressBar.setVisibility(View.GONE);
            // This is read after the list is already shown, so a reply without "url" throws here
            // and the caller then shows the error text as well.
            url = jsonObject.getString("url");
        } else {
            showError(message);
        }
    }

    public final void showOrders(List<LastOrderModel> orders) {
        // The callback captures this exact list, so the permit lookup scans the same rows the
        // adapter displays.
        LastOrderAdapter adapter = new LastOrderAdapter(orders, position -> onOrderItemClick(orders, position));
        ordersRecycler.setLayoutManager(new LinearLayoutManager(context));
        ordersRecycler.setAdapter(adapter);
    }

    private void onOrderItemClick(List<LastOrderModel> orders, int position) {
        // take the last permit number listed above the clicked row
        String pid = "";
        // The loop stops before position, so the clicked row itself is not checked, and a later
        // match overwrites an earlier one. With rows [رقم الأذن=12, spacer, رقم الأذن=34, تثبيت]
        // and a click on index 3, pid ends as "34".
        for (int i = 0; i < position; i++) {
            LastOrderModel model = orders.get(i);
            if (model.getTitle() != null && model.getTitle().equals("رقم الأذن")) {
                pid = model.getValue();
            }
        }

        // A click with no permit row above it opens no dialog.
        if (pid == null || pid.isEmpty()) {
            return;
        }

        showConfirmDialog(pid);
    }

    public final void showConfirmDialog(String pid) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context , R.style.MyDialogTheme) ;
        EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_PHONE) ;
        editText.setHint("أدخل رقم الهاتف هنا");
        dialog.setTitle("تثبيت");
        dialog.setMessage("هل أنت متأكد من رغبتك بالتثبيت ؟");
        dialog.setView(editText);
        // The phone text is read and trimmed when OK is pressed, so it holds what the user typed
        // last.
        dialog.setPositiveButton("موافق", (d, which) -> onConfirmClicked(pid,
                editText.getText().toString().trim(), d, which));
        dialog.setNegativeButton("إلغاء", null);
        dialog.create().show();
    }

    private void onConfirmClicked(String pid, String phone, DialogInterface dialog, int which) {
        submitConfirmation(pid, phone);
    }

    public final void submitConfirmation(String pid, String phone) {
        // The dialog stays up until handleConfirmResponse or handleConfirmError dismisses it.
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, url,
                this::handleConfirmResponse, this::handleConfirmError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("custom_token", AppUtils.getToken(context));
                params.put("pid", pid);
                params.put("mac", getAndroidId());
                params.put("ph", phone);
                params.put("car_head_number", carId) ;
                return params;
            }
        };
        // onDestroy cancels it by this tag.
        request.setTag("CONFIRM");
        // No retry: a confirmation the server is slow to answer must not be sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    private void handleConfirmResponse(String response) {
        // Dismissed first so it closes whatever the body contains.
        progressDialog.dismiss();
        if (!response.isEmpty())
            try {
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.getString("status");
                String message = jsonObject.getString("msg");
                // The server's msg is shown for every status, not only success.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                showToast(getString(R.string.error));
                e.printStackTrace();
            }
        // The reload runs for any delivered reply, including an empty or unparseable body; a
        // network error does not reload.
        refreshOrders();
    }

    private void handleConfirmError(VolleyError error) {
        progressDialog.dismiss();
        showToast(getString(R.string.error));
        error.printStackTrace();
    }

    public final void refreshOrders() {
        // Volley delivers the reply later on the main thread, so clearing the adapter and showing
        // the spinner after queuing still happens before the new list arrives.
        loadOrders();
        ordersRecycler.setAdapter(null);
        progressBar.setVisibility(View.VISIBLE);
    }

    public final void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public final String getAndroidId() {
        // The context kept at onAttach: getParams calls this on Volley's network thread, where the
        // fragment may already be detached.
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * The recycler keeps whatever rows it already shows; only the spinner and message change.
     */
    public final void showError(String message) {
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }
}
