/*
 * Shows the user's container transport requests as a flat list of title/value rows and lets the
 * user confirm or withdraw from one. onViewCreated reads the car id from the "login" preferences
 * and calls loadLastOrder, whose POST reply parseLastOrders turns into rows for showOrders.
 * Tapping an action row goes through handleOrderAction, which finds the request id among the rows
 * above it and opens the confirm or cancel dialog. Those dialogs call sendConfirmReq or
 * sendCancelReq, which post to the same acceptance endpoint with action 1 or 2. A successful HTTP
 * reply to either, even an empty or unparsable one, reloads the list through refreshOrders, and
 * every request carries a tag that onDestroy cancels.
 */
package com.telrario.gltrc_role.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.OrderAdapter;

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

public class ContainerTransportation extends Fragment {

    public RecyclerView recyclerView;

    public ProgressBar progressBar;

    public TextView noData;

    /**
     * Set in onAttach, before any view work, and used for preferences, dialogs, toasts and request
     * parameters.
     */
    public Context mContext;

    /**
     * The app-wide queue from RequestManager; each request added here is tagged so onDestroy can
     * cancel it through the same manager.
     */
    public RequestQueue mQueue;

    /**
     * Holds a ProgressDialog created in onViewCreated; it is shown while a confirm or cancel
     * request is in flight and dismissed by either of that request's callbacks.
     */
    public AlertDialog loadingDialog;

    public String msg = "";

    /**
     * Car id from the "login" preferences, "0" when none is stored; sent as car_head_number with
     * confirm and cancel requests.
     */
    public String car_id;

    public ContainerTransportation() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_container_transportation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.orders_recycler);
        progressBar = view.findViewById(R.id.progressBarOrders);
        noData = view.findViewById(R.id.orders_message);

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                "login",
                Context.MODE_PRIVATE);
        this.car_id = sharedPreferences.getString("carId", "0");

        loadingDialog = new ProgressDialog(mContext);
        loadingDialog.setMessage("تحميل");

        // Must be set before loadLastOrder runs, since that method adds to this queue.
        mQueue = RequestManager.getInstance(mContext).getRequestQueue();
        loadLastOrder();
    }

    /**
     * POSTs the uid and session token for the list. An empty body is ignored and the progress bar
     * keeps showing; a body that is not the expected JSON, or lacks status or msg, lands in the
     * catch and shows the generic error.
     */
    public final void loadLastOrder() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://transport.example/api/v1/containers/requests",
                response -> {
                    if (!response.isEmpty()) {
                        try {
                            Log.d("Dasdasd", response);
                            parseLastOrders(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showError(getString(R.string.error));
                        }
                    }
                },
                this::showRequestError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(mContext));
                params.put("custom_token", AppUtils.getCustomToken(mContext));
                return params;
            }

        };

        stringRequest.setTag("LastOrderFragment");
        // A 2.5 second timeout with Volley's default retry count and backoff; unlike confirm and
        // cancel, this list fetch may be sent again.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(2500,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mQueue.add(stringRequest);

    }

    /**
     * Flattens the reply into rows: each key of each object in data becomes one row, with the key
     * as title and its text as value, and each object ends with one spacer row. For example data
     * [{a:1,b:2},{c:3}] gives a, b, spacer, c, spacer, five rows. Only status "200" shows the
     * list; any other status shows msg in the message view. A missing status, msg or data throws
     * JSONException to the caller.
     */
    public final void parseLastOrders(String response) throws JSONException {
        List<LastOrderModel> orders = new ArrayList<>();
        LastOrderModel order;
        JSONObject jObj = new JSONObject(response);
        String status = jObj.getString("status");
        String message = jObj.getString("msg");
        if (status.equals("200")) {

            JSONArray jsonArray = jObj.getJSONArray("data");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // Rows follow the keys' iteration order, and handleOrderAction relies on that
                // order to find the id above an action row.
                Iterator<String> iter = jsonObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    order = new LastOrderModel();
                    order.setTitle(key);
                    order.setValue(jsonObject.optString(key));
                    // Rows with these two keys get the confirm or the cancel flag; all other rows
                    // get neither.
                    if (key.equals("تثبيت")) {
                        Log.d("DFAsdas", "eqwewq");
                        order.setConfirmState(true);
                    }
                    if (key.equals("الغاء")) {
                        Log.d("DFAsdas", "eqwewq");
                        order.setCancelState(true);
                    }
                    orders.add(order);
                }
                LastOrderModel lastOrderModel = new LastOrderModel();
                lastOrderModel.setSpace(true);
                orders.add(lastOrderModel);
            }
            showOrders(orders);
            // Hidden only after the adapter is set; the non-200 path hides it through showError
            // instead.
            progressBar.setVisibility(View.GONE);

        } else {
            showError(message);
        }
    }

    /**
     * Enqueues a fresh list request, then empties the list and shows the progress bar. The reply
     * is delivered later on the main thread, so clearing after enqueueing does not race with it.
     */
    public final void refreshOrders() {
        loadLastOrder();
        recyclerView.setAdapter(null);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The listener passes the tapped row's index in this same list, which handleOrderAction uses
     * to look upward for the request id.
     */
    public final void showOrders(List<LastOrderModel> orders) {
        OrderAdapter orderAdapter = new OrderAdapter(orders, new OrderAdapter.OrderActionListener() {
            @Override
            public void onConfirmChanged(int index, boolean isCancel) {
                handleOrderAction(orders, index, isCancel);
            }
        }, "1");
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setAdapter(orderAdapter);
    }

    /**
     * Finds the request id by scanning rows 0 to index-1 and keeping the last row with the id
     * title, which belongs to the tapped object's block when the id key comes before the action
     * keys. Example: rows [id 5, x, confirm, spacer, id 7, confirm, spacer]; tapping index 5 scans
     * 0 to 4 and picks 7. If no id row lies above the tap, or its value is empty, no dialog opens.
     */
    private void handleOrderAction(List<LastOrderModel> orders, int index, boolean isCancel) {
        LastOrderModel order;
        String id = "";
        for (int i = 0; i < index; i++) {
            order = orders.get(i);
            // Rows without a title are passed over.
            if (order.getTitle() != null) {
                if (order.getTitle().equals("رقم الطلب")) {
                    id = order.getValue();
                }
            }
        }
        if (id != null && !id.isEmpty()) {
            if (isCancel)
                showCancelDialog(id);
            else
                showConfirmDialog(id);
        }
    }

    /**
     * Used both for server messages and for the generic error; the list itself is left as it is.
     */
    public final void showError(String message) {
        progressBar.setVisibility(View.GONE);

        noData.setText(message);
    }

    private void showRequestError(VolleyError error) {
        error.printStackTrace();

        showError(getString(R.string.error));
    }

    @Override
    public void onDestroy() {
        // The list, confirm and cancel requests, so that no reply reaches a fragment that is gone.
        RequestManager.getInstance(mContext).cancelAll("LastOrderFragment");
        RequestManager.getInstance(mContext).cancelAll("CONFIRM");
        RequestManager.getInstance(mContext).cancelAll("CANCEL");
        super.onDestroy();
    }

    /**
     * Validates the trimmed phone, and the empty case and the wrong-length case each show their
     * own toast. Only a phone of exactly 10 characters sends the confirm request and closes the
     * dialog; otherwise the dialog stays open for correction. Notes are sent untrimmed.
     */
    private void confirmConfTransaction(String id, EditText phoneInput, EditText notes, Dialog dialog, View close) {
        boolean ok = true;
        String phone = phoneInput.getText().toString().trim();

        if (phone.isEmpty()) {
            showToast("رقم الهاتف حقل ضروري");
            ok = false;
        } else if (!(phone.length() == 10)) {
            showToast("رقم الهاتف يجب أن يتكون من 10 أرقام");
            ok = false;
        }

        if (ok) {
            sendConfirmReq(id, phone, notes.getText().toString());
            dialog.dismiss();
        }

    }

    /**
     * Needs no input, so it sends the cancel request and closes the dialog at once.
     */
    private void cancelConfTransaction(String id, Dialog dialog, View close) {
        sendCancelReq(id);
        dialog.dismiss();

    }

    public final void showToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Closes the confirm dialog without sending anything, and does nothing if the dialog is
     * already closed.
     */
    public static void cancel(Dialog dialog, View close) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * Does the same as cancel, for the cancel dialog's dismiss button.
     */
    public static void dismissCancelDialog(Dialog dialog, View close) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Non-cancelable, so back and outside taps do not close it; only a valid confirm or the cancel
     * button does.
     */
    public final void showConfirmDialog(String id) {

        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.confrim_container);

        Button btn_confirm = dialog.findViewById(R.id.confirm);
        Button btn_cancel = dialog.findViewById(R.id.cancel);
        EditText phoneInput = dialog.findViewById(R.id.ph);
        EditText notes = dialog.findViewById(R.id.note);
        btn_confirm.setOnClickListener(v -> {
            confirmConfTransaction(id, phoneInput, notes, dialog, v);
        });
        btn_cancel.setOnClickListener(v -> {
            cancel(dialog, v);
        });
        if (!dialog.isShowing())
            dialog.show();

    }

    /**
     * Uses the same non-cancelable setup on the order_dialog layout. Its cancel button is made
     * visible here, and its action button sends the cancel request for id.
     */
    public final void showCancelDialog(String id) {

        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.order_dialog);

        TextView txt = dialog.findViewById(R.id.txt);
        Button btn_confirm = dialog.findViewById(R.id.cancel_role_btn_dialog);
        Button btn_cancel = dialog.findViewById(R.id.cancel);
        btn_cancel.setVisibility(View.VISIBLE);
        txt.setText("هل انت متاكد من رغبتك في سحب اهتمامك من هذا الحمل؟");
        btn_confirm.setOnClickListener(v -> {
            cancelConfTransaction(id, dialog, v);
        });
        btn_cancel .setOnClickListener(v -> {
            dismissCancelDialog(dialog, v);
        });
        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Shows the loading dialog and POSTs action 1 with the phone and notes for request id. On any
     * HTTP reply the dialog closes, msg is toasted and put in the message view, and the list is
     * reloaded. On a network error the dialog closes and a generic toast shows, but the list is
     * not reloaded.
     */
    public final void sendConfirmReq(String id, String phone, String notes) {
        loadingDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://transport.example/api/v1/containers/acceptance",
                response -> {
                    loadingDialog.dismiss();
                    if (!response.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                            // Either status shows the server message; the list is refreshed once
                            // below.
                            if (status.equals("200")) {
                                noData.setText(msg);
                            } else {
                                noData.setText(msg);
                            }
                        } catch (JSONException e) {
                            showToast(getString(R.string.error));
                            e.printStackTrace();
                        }
                    }
                    // Placed outside the try, so a reply that fails to parse still refreshes the
                    // list.
                    refreshOrders();
                },
                error -> {
                    loadingDialog.dismiss();
                    showToast(getString(R.string.error));
                    error.printStackTrace();
                }) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(mContext));
                params.put("custom_token", AppUtils.getCustomToken(mContext));
                params.put("rid", id);
                params.put("mac", getAndroidId());
                params.put("ph", phone);
                params.put("notes", notes);
                params.put("action", "1");
                params.put("car_head_number", car_id);
                // The session token is left out of the log
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("custom_token");
                Log.d("Pdasdas", loggedParams.toString());
                return params;
            }
        };
        stringRequest.setTag("CONFIRM");
        // No retry: a confirmation the server is slow to answer must not be sent twice.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(2500,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mQueue.add(stringRequest);
    }

    /**
     * Mirrors sendConfirmReq with action 2. No phone is collected here, so ph is sent as "0" and
     * no notes parameter is sent.
     */
    public final void sendCancelReq(String id) {
        loadingDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://transport.example/api/v1/containers/acceptance",
                response -> {
                    loadingDialog.dismiss();
                    if (!response.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                            if (status.equals("200")) {
                                noData.setText(msg);
                            } else {
                                noData.setText(msg);
                            }
                        } catch (JSONException e) {
                            showToast(getString(R.string.error));
                            e.printStackTrace();
                        }
                    }
                    // As with confirm, the list is refreshed after any HTTP reply but not after a
                    // network error.
                    refreshOrders();
                },
                error -> {
                    loadingDialog.dismiss();
                    showToast(getString(R.string.error));
                    error.printStackTrace();
                }) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(mContext));
                params.put("custom_token", AppUtils.getCustomToken(mContext));
                params.put("rid", id);
                params.put("mac", getAndroidId());
                params.put("car_head_number", car_id);
                params.put("action", "2");
                params.put("ph", "0");
                // The session token is left out of the log
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("custom_token");
                Log.d("Params", loggedParams.toString());
                return params;
            }
        };
        stringRequest.setTag("CANCEL");
        // A single attempt, the same policy as the confirm request.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(2500,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mQueue.add(stringRequest);
    }

    public final String getAndroidId() {
        // The context kept at onAttach: getParams calls this on Volley's network thread, where the
        // fragment may already be detached. The value is sent as the "mac" parameter.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
