/*
 * Fetches a list of load items for the user, builds one model per JSON entry into the shared items
 * list, and shows them through an adapter that reports taps back through onSend with a position.
 * onSend reads that item's nid, asks for confirmation, and posts it, after which the list is
 * fetched again. items is both the adapter's backing list and the lookup table for onSend, and
 * loadOrders empties it before each fetch. onViewCreated sets the views, the progress dialog and
 * the request queue, so it must run before loadOrders or confirmLoad.
 */
package com.telrario.gltrc_role.fragment;

import app.ui.FrozeonLoadAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.AppUtils;
import util.RequestManager;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.FrozeonLoadMode;

import java.util.ArrayList;
import java.util.HashMap;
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
 * Shows the frozen load orders and lets the user confirm a load.
 */
public class LoadFrozenFragment extends Fragment implements FrozeonLoadAdapter.LoadClickListener {

    public Context context;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public TextView messageView;
    public AlertDialog progressDialog;
    public RequestQueue requestQueue;
    /**
     * This same instance is handed to the adapter in showItems, so clearing or filling it changes
     * what the adapter sees. It is emptied only at the start of loadOrders.
     */
    public final List<FrozeonLoadMode> items = new ArrayList<>();
    public String text = "";

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        this.context = ctx;
    }

    @Override
    public void onDestroy() {
        // This matches the string loadOrders passes to setTag. Changing one without the other means
        // this cancel no longer reaches that request.
        RequestManager.getInstance(context).cancelAll("LoadFrozenFragment");
        // A confirmation still in flight is dropped too, so its reply cannot reach a fragment that
        // is gone.
        RequestManager.getInstance(context).cancelAll("CONFIRM");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.loadfrozenfragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.loadRecycelr);
        progressBar = view.findViewById(R.id.progressBarload);
        messageView = view.findViewById(R.id.orders_message);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("احمال البرادات");

        requestQueue = RequestManager.getInstance(context).getRequestQueue();

        loadOrders();
    }

    public final void loadOrders() {
        // The adapter is detached together with the clear, so the RecyclerView is not left holding
        // a list that just emptied underneath it.
        if (!items.isEmpty()) {
            items.clear();
            recyclerView.setAdapter(null);
        }

        // Unlike the livestock request, this one sends only uid.
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://api.example/app/api/v1/mobarrad/orders",
                this::parseOrders,
                this::handleOrdersError
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                Log.d("3123s2", params.toString());
                return params;
            }
        };
        request.setTag("LoadFrozenFragment");
        // 2500 ms timeout with one retry. The 1.0 multiplier raises the retry's timeout to 5000
        // ms.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 1, 1.0f));
        RequestManager.getInstance(context).getRequestQueue().add(request);
    }

    private void parseOrders(String response) {
        // An empty body returns early, leaving the progress bar visible and no message.
        if (response.isEmpty()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getInt accepts a JSON number or a numeric string. Any other value throws and lands
            // in the catch.
            int status = jsonObject.getInt("status");
            String message = jsonObject.getString("msg");
            if (status == 200) {
                JSONArray data = jsonObject.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    FrozeonLoadMode mode = new FrozeonLoadMode();
                    JSONObject item = data.getJSONObject(i);
                    // Every field is required. If, say, the third entry lacks "link", two models
                    // are already in items, showItems is never called, and the error text is shown
                    // instead.
                    mode.setMessage(item.getString("message"));
                    mode.setTitle(item.getString("title"));
                    mode.setNumber(item.getString("number"));
                    mode.setCountry_name(item.getString("country_name"));
                    mode.setNotes(item.getString("notes"));
                    mode.setNid(item.getString("nid"));
                    // allow is read as an int, unlike the other fields, which are all strings.
                    mode.setAllow(item.getInt("allow"));
                    mode.setLink(item.getString("link"));
                    mode.setDate(item.getString("date"));
                    items.add(mode);
                }

                // items itself is passed, not a copy, so onSend positions map directly onto it.
                showItems(items);
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(message);
            }
        } catch (JSONException e) {
            // The catch covers both malformed JSON and any missing or wrong-typed key in the top
            // level or in an entry.
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            messageView.setText(getString(R.string.error));
            showError(getString(R.string.error));
        }
    }

    private void handleOrdersError(VolleyError error) {
        error.printStackTrace();
        progressBar.setVisibility(View.GONE);
        messageView.setText(getString(R.string.error));
        showError(getString(R.string.error));
    }

    public final void showItems(List<FrozeonLoadMode> list) {
        FrozeonLoadAdapter adapter = new FrozeonLoadAdapter(list, this, context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    public final void showError(String message) {
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }

    @Override
    public void onSend(int position) {
        Log.d("TESSSSSRTTT", String.valueOf(position));
        // It must be a position in items, which is the same list handed to the adapter in
        // showItems.
        FrozeonLoadMode current = items.get(position);
        showConfirmDialog(current.getNid());
    }

    /**
     * The nid is captured by the button lambda, so it does not depend on items staying unchanged
     * while the dialog is open.
     */
    public final void showConfirmDialog(String nid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        builder.setTitle("حمولة البرادات");
        builder.setMessage("هل أنت متأكد من رغبتك بالتثبيت حمولة البراد ؟");
        builder.setPositiveButton("موافق", (dialog, which) -> onConfirmClicked(nid, dialog, which));
        builder.setNegativeButton("إلغاء", null);
        builder.create().show();
    }

    private void onConfirmClicked(String nid, DialogInterface dialogInterface, int which) {
        confirmLoad(nid);
    }

    public final void confirmLoad(String nid) {
        // The dialog is shown before queueing. Both handleExportResponse and handleExportError
        // dismiss it.
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://api.example/app/api/v1/mobarrad/exporter/response",
                this::handleExportResponse,
                this::handleExportError
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("nid", nid);
                return params;
            }
        };
        request.setTag("CONFIRM");
        // No retry: a confirmation the server is slow to answer must not be sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
        requestQueue.add(request);
    }

    private void handleExportResponse(String response) {
        progressDialog.dismiss();
        if (response.isEmpty()) {
            reloadOrders();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            String message = jsonObject.getString("msg");
            // Status is compared as a string here, while parseOrders reads it with getInt. With
            // 200 only a toast appears, with 400 a toast plus the message text, and any other
            // status sets the message text only.
            if (status.equals("200")) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            } else if (status.equals("400")) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                // setText does not change visibility, so this text is seen only if messageView is
                // already visible from an earlier error.
                messageView.setText(message);
            } else {
                messageView.setText(message);
            }
        } catch (JSONException e) {
            // A malformed reply shows both a toast and the error text. The reload after the catch
            // still runs.
            showToast(getString(R.string.error));
            e.printStackTrace();
            showError(getString(R.string.error));
        }
        reloadOrders();
    }

    /**
     * A network failure shows the error but does not reload, so the list stays as it was.
     */
    private void handleExportError(VolleyError error) {
        progressDialog.dismiss();
        showToast(getString(R.string.error));
        showError(getString(R.string.error));
        error.printStackTrace();
    }

    /**
     * Because loadOrders already detached the adapter when items was non-empty, the
     * setAdapter(null) here matters only when items was empty.
     */
    public final void reloadOrders() {
        loadOrders();
        recyclerView.setAdapter(null);
        progressBar.setVisibility(View.VISIBLE);
    }

    public final void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
