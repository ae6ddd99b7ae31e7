/*
 * Loads the driver's inquiry list from the server as soon as the view is created and shows either
 * the list or a message. The POST response goes to the DataPresenter, which reports back through
 * this fragment's DataView callbacks, onDataLoaded or onError. onDataLoaded fills the RecyclerView
 * when the parsed status is 200, and otherwise puts the server's message in the placeholder. Every
 * request carries TAG, so onDestroy can cancel whatever is still pending after it detaches the
 * presenter. The context saved in onAttach serves the layout manager, the request queue and the
 * uid and token lookups.
 */
package com.telrario.gltrc_role.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.InquiryAdapter;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import util.AppUtils;
import utils.DataPresenter;
import utils.DataView;
import util.RequestManager;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.InquiryData;
import com.telrario.gltrc_role.model.InquiryDriverModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.ErrorLogger;

public class DriverInquiryFragment extends Fragment implements DataView<InquiryDriverModel> {
    public Context context;
    public DataPresenter<InquiryDriverModel> presenter;
    public ProgressBar progressBar;
    public TextView placeholderView;
    public RecyclerView recyclerView;
    /**
     * Tag put on each inquiry request and used again in onDestroy to cancel them, so both places
     * must see the same value.
     */
    public final String TAG = "inquiry";

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_driver_inquiry, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle state) {
        super.onViewCreated(view, state);
        // The presenter must exist before requestInquiry runs, because the response handler calls
        // presenter.parse. This fragment is the view that receives its results.
        presenter = new DataPresenter<>(this);
        progressBar = view.findViewById(R.id.progressBarInquiry);
        placeholderView = view.findViewById(R.id.place_holder);
        recyclerView = view.findViewById(R.id.recyclerInquiry);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Runs only after every view field is bound, because all the response paths touch
        // progressBar and placeholderView.
        requestInquiry();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is detached and pending requests tagged TAG are cancelled. Volley delivers
        // no response for a cancelled request.
        presenter.detach();
        RequestManager.getInstance(context).cancelAll(TAG);
    }

    @Override
    public void onDataLoaded(InquiryDriverModel model) {
        // A status of 200 in the parsed model means success. Any other value shows the model's msg
        // in the placeholder instead of a list. Both branches hide the progress bar.
        if (model.getStatus() == 200) {
            showInquiries(model.getData());
        } else {
            placeholderView.setVisibility(View.VISIBLE);
            placeholderView.setText(model.getMsg());
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Volley calls getParams when it builds the body, so uid and custom_token are read from
     * AppUtils at send time. Success goes to handleInquiryResponse and failure to
     * handleNetworkError.
     */
    public final void requestInquiry() {
        String url = "https://api.example/service/driver-inquiry";
        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,
                this::handleInquiryResponse,
                this::handleNetworkError
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("custom_token", AppUtils.getCustomToken(context));
                return params;
            }
        };
        request.setTag(TAG);
        // The first attempt waits 6000 ms. With Volley's default of one retry and a backoff
        // multiplier of 1, the retry waits 6000 + 6000 × 1 = 12000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(context).getRequestQueue().add(request);
    }

    private void handleInquiryResponse(String json) {
        // An empty body is never handed to the parser. It shows a message and hides the progress
        // bar.
        if (json == null || json.isEmpty()) {
            showMessage("لا يوجد بيانات");
            progressBar.setVisibility(View.GONE);
            return;
        }
        presenter.parse(json, InquiryDriverModel.class);
    }

    /**
     * A transport failure leaves any list already shown in place. It only puts a message in the
     * placeholder and stops the progress bar.
     */
    private void handleNetworkError(VolleyError error) {
        error.printStackTrace();
        showMessage("خطأ في الشبكة");
        progressBar.setVisibility(View.GONE);
    }

    public final void showInquiries(List<InquiryData> data) {
        // A new adapter is built on each call and replaces any earlier list.
        InquiryAdapter adapter = new InquiryAdapter(data);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Only shows text. Callers hide the progress bar themselves.
     */
    public final void showMessage(String message) {
        placeholderView.setVisibility(View.VISIBLE);
        placeholderView.setText(message);
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        showMessage("حدث خطأ");
        progressBar.setVisibility(View.GONE);
        ErrorLogger.log("DriverInquiryFragment", e, AppUtils.getUid(context));
    }
}
