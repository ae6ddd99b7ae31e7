/*
 * Loads the livestock record for the logged-in car head and shows it as title/value rows.
 * onViewCreated binds the views, wires the edit button, reads carId and the queue, then posts uid,
 * token and car_head_number to the livestock endpoint. A "200" reply carries one data object,
 * which becomes one row per key plus a trailing spacer. Any other status shows its msg, failed
 * parsing or the network shows the error string, and the edit button sends the user back to the
 * home screen's service page.
 */
package com.telrario.gltrc_role.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.LiveStockAdapter;

import util.AppUtils;
import util.RequestManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.LiveStockList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveStockListFragment extends Fragment {

    public  AlertDialog progressDialog;
    public RecyclerView ordersRecycler;
    public Context context;
    public RequestQueue requestQueue;
    public String carId ;
    public String url = "";
    public ProgressBar progressBar;
    public TextView messageView;
    public Button editButton;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_live_stock_list, container, false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroy() {
        // This tag matches the one loadLiveStock sets, so a list request still pending is
        // cancelled when the fragment is destroyed.
        RequestManager.getInstance(context).cancelAll("LastOrderFragment");
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editButton = view.findViewById(R.id.edit) ;
        editButton.setOnClickListener(this::onEditClick);
        ordersRecycler = view.findViewById(R.id.orders_recycler);
        progressBar = view.findViewById(R.id.progressBarOrders);
        messageView = view.findViewById(R.id.orders_message);
        // Falls back to "0" when no carId was stored; it is posted as car_head_number.
        carId = context.getSharedPreferences("login",
                Context.MODE_PRIVATE).getString("carId", "0");
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("تحميل");
        requestQueue = RequestManager.getInstance(context).getRequestQueue();

        loadLiveStock();
    }

    private void onEditClick(View view) {
        // go back to the home screen on its service page
        HomeFragment.currentMenu = "service";
        // requireActivity throws IllegalStateException if the fragment is no longer attached.
        requireActivity().onBackPressed();
    }

    public final void loadLiveStock() {
        // This local shadows the unrelated url field.
        String url = "https://transport.example/api/v1/livestock";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                this::handleListResponse, this::handleListError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("token", AppUtils.getToken(context));
                params.put("car_head_number" , carId) ;
                return params;
            }
        };
        request.setTag("LastOrderFragment");
        // A 2500 ms timeout with the library's default retry count and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    private void handleListResponse(String response) {
        // An empty body leaves the spinner running and shows no message.
        if (!response.isEmpty())
            try {
                parseLiveStock(response);
            } catch (JSONException e) {
                e.printStackTrace();
                showError(getString(R.string.error));
            }
    }

    private void handleListError(VolleyError error) {
        error.printStackTrace();
        showError(getString(R.string.error));
    }

    /**
     * Unlike the order list, data is a single object, so exactly one spacer ends the list. For
     * example, data {"الرقم":"5","النوع":"x"} gives rows الرقم=5 and النوع=x, then the spacer.
     * "status" is required, while a missing "msg" falls back to "No message available".
     */
    public final void parseLiveStock(String response) throws JSONException {
        List<LiveStockList> liveStockLists = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(response);

        String status = jsonObject.getString("status");
        String message = jsonObject.optString("msg", "No message available");

        if (status.equals("200")) {
            // getJSONObject throws if data is an array or missing, and the caller then shows the
            // error string.
            JSONObject dataObject = jsonObject.getJSONObject("data");
            Iterator<String> keys = dataObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                LiveStockList liveStock = new LiveStockList();
                liveStock.setTitle(key);
                liveStock.setValue(dataObject.optString(key));
                liveStockLists.add(liveStock);
            }

            LiveStockList separator = new LiveStockList();
            separator.setSpace(true);
            liveStockLists.add(separator);
            showList(liveStockLists);
            progressBar.setVisibility(View.GONE);
        } else {
            showError(message);
        }
    }

    public final void showList(List<LiveStockList> liveStockLists) {
        // The adapter reports only a row position to onItemClick.
        LiveStockAdapter adapter = new LiveStockAdapter(liveStockLists, position -> onItemClick(position));
        ordersRecycler.setLayoutManager(new LinearLayoutManager(context));
        ordersRecycler.setAdapter(adapter);
    }

    public static void onItemClick(int position) {

    }


    /**
     * Rows already in the recycler stay as they are; only the spinner and message change.
     */
    public final void showError(String message) {
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }
}
