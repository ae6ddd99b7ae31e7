/*
 * Shows the user's license data, loaded as soon as the view exists by a Volley POST that sends the
 * uid and is tagged so onDestroyView can cancel it. handleLicenseResponse parses the JSON reply.
 * It always applies the add-button flag and the two notes, and on status 200 it also sets up the
 * print button and turns the "data" array of arrays into groups for PermissionGroupAdapter. Errors
 * and empty data go through showError, which hides the print button. The add button navigates to
 * the option screen.
 */
package com.telrario.gltrc_role.fragment;

import adapter.PermissionGroupAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.AppUtils;
import util.RequestManager;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.InnerListPermission;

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
 * Fragment whose views are bound in onViewCreated; the response handlers write to those views, so
 * the request must not start before binding.
 */
public class PermissionFrozenLoadFrgment extends Fragment {

    public Context context;
    public RecyclerView recyclerView;

    public ProgressBar progressBar;
    public TextView messageView;
    public TextView addButton,printButton;
    public NavController navController;
    public String username = "";
    public AlertDialog progressDialog;
    public RequestQueue requestQueue;
    public TextView notesView;

    public PermissionFrozenLoadFrgment() {
    }


    @Override

    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates here; all binding is left to onViewCreated, where the view is ready for
        // the NavController lookup.
        return inflater.inflate(R.layout.frozenloadfragment, container, false);
    }

    @Override
    public void onDestroyView() {
        // The tag matches the one set in requestLicenseData; cancelling stops Volley from
        // delivering a reply to handlers that would touch views being destroyed.
        RequestManager.getInstance(context).cancelAll("FrozenLoadFrgment");
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.orders_recycler);
        progressBar = view.findViewById(R.id.progressBarOrders);
        messageView = view.findViewById(R.id.orders_message);
        addButton = view.findViewById(R.id.addNew);
        printButton = view.findViewById(R.id.printAc);

        notesView = view.findViewById(R.id.notsss);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("تحميل");
        requestQueue = RequestManager.getInstance(context).getRequestQueue();
        navController = Navigation.findNavController(view);
        // The dialog is never shown in this fragment; loading is shown through progressBar
        // instead.
        progressDialog.dismiss();
        addButton.setOnClickListener(v -> openOptions(v));
        // Called last, after every view and the queue are assigned, because the handlers write to
        // those fields.
        requestLicenseData();
    }

    private void openOptions(View view) {
        // Destination shown only when the server reported add_button as true.
        navController.navigate(R.id.optionFraagment);
    }

    public final void requestLicenseData() {
        Request<String> licenseRequest = new StringRequest(
                Request.Method.POST,  // Specify the HTTP method (POST in this case)
                "https://portal.example/app/api/v1/license/get_data",

                response -> handleLicenseResponse(response),
                error -> handleLicenseError(error)
        ) {
            // Volley calls this when it builds the POST body, so the uid is read at send time and
            // not when the request is created.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                return params;
            }
        };

        licenseRequest.setTag("FrozenLoadFrgment");
        // 2500 ms initial timeout with the default retry count; a backoff multiplier of 1.0 keeps
        // each retry at the same timeout.
        licenseRequest.setRetryPolicy(new DefaultRetryPolicy(2500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        requestQueue.add(licenseRequest);
    }

    private void handleLicenseResponse(String response) {
       // An empty reply does nothing at all, so the progress bar stays visible.
       if (!response.isEmpty()){
           try {
               JSONObject jsonObject = new JSONObject(response);
               // getInt, getString and getBoolean throw JSONException when a key is missing, so
               // any absent field sends the whole reply to the catch block below.
               int status = jsonObject.getInt("status");
               String msg = jsonObject.getString("msg");
               // The add-button flag and notes are applied before the status check, so they are
               // shown even when the status is not 200.
               Boolean showAddButton = jsonObject.getBoolean("add_button");
               if (showAddButton){
                   addButton.setVisibility(View.VISIBLE);
               }else {
                   addButton.setVisibility(View.GONE);
               }
               String notes = jsonObject.getString("notes");
               String notes2 = jsonObject.getString("notes_2");

               notesView.setText(notes + "\n" + notes2);

               if (status == 200) {
                   Boolean printFlag = jsonObject.getBoolean("print_flag");

                   if (printFlag) {
                       printButton.setVisibility(View.VISIBLE);
                   } else {
                       printButton.setVisibility(View.GONE);
                   }
                   // print_url is required on status 200 even when print_flag is false, since a
                   // missing key throws.
                   String printUrl = jsonObject.getString("print_url");
                   printButton.setOnClickListener(v -> openUrl(printUrl, v));

                   progressBar.setVisibility(View.GONE);

                   JSONArray dataArray = jsonObject.getJSONArray("data");
                   List<List<InnerListPermission>> permissionFrozenLoadGroups = new ArrayList<>();
                   Log.d("dataArraysadsas", String.valueOf(dataArray));

                   // An empty data array shows msg as an error, and showError also hides the print
                   // button that may have just been made visible; the adapter is still set below
                   // with no groups.
                   if (dataArray.length() == 0) {
                       showError(msg);
                   } else {
                       for (int i = 0; i < dataArray.length(); i++) {
                           JSONArray innerArray = dataArray.getJSONArray(i);
                           List<InnerListPermission> permissionFrozenLoadItems = new ArrayList<>();

                           for (int j = 0; j < innerArray.length(); j++) {
                               JSONObject item = innerArray.getJSONObject(j);
                               InnerListPermission permissionFrozenLoadItem = new InnerListPermission();

                               permissionFrozenLoadItem.setLabel(item.getString("label"));
                               // getString returns a JSON null as the text "null", which is
                               // displayed as "-".
                               if (item.getString("value") != null && !item.getString("value").equals("null")){
                                   permissionFrozenLoadItem.setValue(item.getString("value"));
                               }else {
                                   permissionFrozenLoadItem.setValue("-");

                               }

                               permissionFrozenLoadItems.add(permissionFrozenLoadItem);
                           }

                           permissionFrozenLoadGroups.add(permissionFrozenLoadItems);
                           Log.d("dasdasdasdas", String.valueOf(permissionFrozenLoadGroups.size()));
                           Log.d("dasdasdasdas312", String.valueOf(permissionFrozenLoadItems.size()));
                       }
                   }

                   // The layout manager and adapter are set again on every response; for example
                   // data [[a,b],[c]] gives two groups holding two items and one item.
                   recyclerView.setLayoutManager(new LinearLayoutManager(context));
                   PermissionGroupAdapter groupAdapter = new PermissionGroupAdapter(permissionFrozenLoadGroups, context);
                   recyclerView.setAdapter(groupAdapter);
               } else {
                   showError(msg);
               }

               // Shown for every reply that parsed, including the ones already passed to
               // showError.
               showToast(msg);
               progressBar.setVisibility(View.GONE);
           } catch (JSONException e) {
               e.printStackTrace();
               showError(getString(R.string.error));
               progressBar.setVisibility(View.GONE);
           }

       }

    }

    /**
     * Network errors, timeouts after the retries and error HTTP codes all end here with the
     * generic error message.
     */
    private void handleLicenseError(VolleyError error) {
        error.printStackTrace();
        showError(getString(R.string.error));
        progressBar.setVisibility(View.GONE);
    }

    private void openUrl(String link, View view) {
        // Hands the print URL to whichever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));

        startActivity(intent);
    }

    public final void showError(String message) {
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
        // Hiding print here means any error state overrides a print_flag of true set earlier in
        // the same response.
        printButton.setVisibility(View.GONE);
    }

    public final void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
