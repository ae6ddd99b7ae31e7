/*
 * Shows the signed-in driver's profile. Once the view exists, one Volley POST sends uid and custom
 * token. A non-empty body goes to a DataPresenter with DriverInfoModel as the target type, and
 * this fragment, as its DataView, takes results in onDataLoaded and failures in onError. Each
 * handler here hides the loading bar and shows the content frame. onDestroy detaches the presenter
 * and cancels the request by its tag.
 */
package com.telrario.gltrc_role.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import util.AppUtils;
import utils.DataPresenter;
import utils.DataView;
import util.RequestManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.DriverData;
import com.telrario.gltrc_role.model.DriverInfoModel;

import java.util.HashMap;
import java.util.Map;

import logging.ErrorLogger;

public class DriverInfo extends Fragment implements DataView<DriverInfoModel> {
    /**
     * Host context from onAttach, used for requests, toasts and the uid lookup.
     */
    Context context;
    private TextView driverNameView;
    private TextView driverPhoneView;
    private TextView driverPhone2View;
    private TextView driverLicenseView;
    private TextView nationalNoView;
    private TextView nationalityView;
    /**
     * Built in onViewCreated with this fragment as its view, before the request is queued, so the
     * response handler finds it in place.
     */
    private DataPresenter<DriverInfoModel> driverInfoPresenter;
    /**
     * The same tag marks the request in loadDriverInfo and is cancelled in onDestroy.
     */
    private final String driverTag = "driver";
    private ProgressBar loadingBar;
    private FrameLayout contentFrame;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_driver_info, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        driverInfoPresenter.detach();
        RequestManager.getInstance(context).cancelAll(driverTag);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nationalNoView = view.findViewById(R.id.nationalNo);
        driverNameView = view.findViewById(R.id.driverName);
        driverPhoneView = view.findViewById(R.id.driverPhone);
        driverPhone2View = view.findViewById(R.id.driverPhone2);
        driverLicenseView = view.findViewById(R.id.driverLicense);
        nationalityView  = view.findViewById(R.id.nationality);
        loadingBar = view.findViewById(R.id.circularBar);
        contentFrame = view.findViewById(R.id.carViewDriver);

        driverInfoPresenter = new DataPresenter<>(this);
        loadDriverInfo();
    }

    private void handleDriverInfoResponse(String response) {
        // A null or empty body shows a generic error toast without parsing, and the content frame.
        if (response != null && !response.isEmpty()) {
            // The body and target class go to the presenter; results come back through the
            // DataView methods below.
            driverInfoPresenter.parse(response,DriverInfoModel.class);
        } else {
            Toast.makeText(context, "حدث خطأ", Toast.LENGTH_LONG).show();
            loadingBar.setVisibility(View.GONE);
            contentFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Timeouts, connection failures and HTTP error codes land here; the content frame is shown
     * anyway with whatever its fields held.
     */
    private void handleDriverInfoNetworkError(VolleyError error) {
        Toast.makeText(context, "خطأ في الشبكة", Toast.LENGTH_LONG).show();
        error.printStackTrace();
        loadingBar.setVisibility(View.GONE);
        contentFrame.setVisibility(View.VISIBLE);
    }
    public final void loadDriverInfo() {
        // 6000 ms timeout with Volley's default single retry and multiplier 1, so the retry waits
        // 12000 ms.
        Request<String> request = new StringRequest(Request.Method.POST, "https://backend.example/portal/loadpermissiongoods/app/driver-info", this::handleDriverInfoResponse, this::handleDriverInfoNetworkError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("custom_token",AppUtils.getCustomToken(context));
                return params;
            }
        };
        request.setTag(driverTag);
        request.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(context).getRequestQueue().add(request);
    }

    @Override
    public void onDataLoaded(DriverInfoModel items) {
        if (items.getStatus() == 200){
            contentFrame.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            DriverData data = items.getData();
            driverNameView.setText(data.getDriverName());
            driverPhoneView.setText(data.getDriverMobile());
            driverPhone2View.setText(data.getDriverMobile2());
            driverLicenseView.setText(data.getDriverLicanceNumber());
            nationalNoView.setText(data.getDriverNationalNumber());
            nationalityView.setText(data.getDriverNationality());
        }else {
            contentFrame.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            Toast.makeText(context, items.getMsg(),      Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public void onError(Exception e) {
            Toast.makeText(context, "خطأ في الشبكة", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            loadingBar.setVisibility(View.GONE);
            contentFrame.setVisibility(View.VISIBLE);
            ErrorLogger.log("DriverInfo",e, AppUtils.getUid(context));
    }
}
