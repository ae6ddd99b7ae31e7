/*
 * Fetches the vehicle record for the user identified by the stored uid and token, and shows it in
 * a head section and an optional half section. onViewCreated binds every view and creates the
 * DataPresenter, then posts the request when a network is available. The raw reply goes to the
 * presenter for parsing, and onDataLoaded or onError then updates the screen. Network failures,
 * empty replies and an offline start all end in showError, which swaps the progress bar for an
 * error text. onDestroy detaches the presenter and cancels the tagged request.
 */
package com.telrario.gltrc_role.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.telrario.gltrc_role.model.CarDataModel;
import com.telrario.gltrc_role.model.CarInfoModel;

import java.util.HashMap;
import java.util.Map;

import logging.ErrorLogger;

public class CarInfo extends Fragment implements DataView<CarInfoModel> {
    public Context context;
    public TextView headCar;
    public TextView operatingModeCar;
    public TextView driverNameCar;
    public TextView expireDateCar;
    public TextView carStatus;
    public LinearLayout usesLayout;
    public TextView usesObjectiveHead;
    public TextView manufacturingDateCar;
    public FrameLayout carHalfInfoCard;
    public TextView halfCar;
    public TextView operatingModeCarHalf;
    public TextView driverNameCarHalf;
    public TextView usesObjective;
    public TextView carStatusHalf;
    public TextView expireDateCarHalf;
    public TextView manufacturingDateHalfView;
    public ProgressBar progressBar;
    public LinearLayout fullLayout;
    public TextView errorMessageView;
    /**
     * Shared by loadCarInfo and onDestroy, which cancels every request carrying this tag.
     */
    public final String requestTag = "car";
    
    public DataPresenter<CarInfoModel> carLoader;

    private void handleInfoResponse(String response) {
        if (response != null && !response.isEmpty()) {
            // Parsing is left to the presenter, which was given this fragment as its DataView;
            // that interface's callbacks here are onDataLoaded and onError.
            carLoader.parse(response, CarInfoModel.class);
        } else {
            showError(getString(R.string.error));
        }
    }

    private void handleInfoError(VolleyError error) {
        error.printStackTrace();
        // Unlike the empty-reply path, this path also makes the full layout visible before it
        // shows the error text.
        fullLayout.setVisibility(View.VISIBLE);
        showError(getString(R.string.error));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for the request queue, the request parameters, the network check and the toasts.
        this.context = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        carLoader.detach();
        // Volley delivers no response to a cancelled request, so no handler runs against this
        // destroyed fragment.
        RequestManager.getInstance(context).cancelAll(requestTag);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        carLoader = new DataPresenter<>(this);
        headCar = view.findViewById(R.id.headCar);
        operatingModeCar = view.findViewById(R.id.operatingModeCar);
        driverNameCar = view.findViewById(R.id.driverNameCar);
        expireDateCar = view.findViewById(R.id.expireDate);
        carStatus = view.findViewById(R.id.carStatus);
        usesLayout = view.findViewById(R.id.layoutUses);
        usesObjectiveHead = view.findViewById(R.id.usesObjectiveHead);
        manufacturingDateCar = view.findViewById(R.id.manufacturingDate);
        carHalfInfoCard = view.findViewById(R.id.carHalfInfoCard);
        halfCar = view.findViewById(R.id.halfCar);
        operatingModeCarHalf = view.findViewById(R.id.operatingModeCarHalf);
        driverNameCarHalf = view.findViewById(R.id.driverNameCarHalf);
        usesObjective = view.findViewById(R.id.usesObjective);
        carStatusHalf = view.findViewById(R.id.carStatusHalf);
        expireDateCarHalf = view.findViewById(R.id.expireDateHalf);
        manufacturingDateHalfView = view.findViewById(R.id.manufacturingDateHalf);
        progressBar = view.findViewById(R.id.circular);
        fullLayout = view.findViewById(R.id.fullLayout);
        errorMessageView = view.findViewById(R.id.message_error_info);
        // Shown before the network check; showError or onDataLoaded hides it later.
        progressBar.setVisibility(View.VISIBLE);
        
        if (AppUtils.isNetworkAvailable(context)) {
            loadCarInfo();
        } else {
            showError(getString(R.string.no_internet));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_info, container, false);
    }
    
    @Override
    public void onDataLoaded(CarInfoModel data) {
        // The layout and spinner change whatever the status, so a non-200 reply shows the layout
        // with only a toast of the server's message.
        fullLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        
        if (data.getStatus() == 200) {
            CarDataModel carInfo = data.getData();
            headCar.setText(carInfo.getCarHeadNumber());
            operatingModeCar.setText(carInfo.getCarHeadActivity());
            driverNameCar.setText(carInfo.getCarHeadOwnerName());
            expireDateCar.setText(carInfo.getCarHeadEndDate());
            carStatus.setText(carInfo.getCarHeadStatus());
            manufacturingDateCar.setText(carInfo.getCarHeadManufacturingYear());
            
            // A null or empty half number hides the half card and shows the usage purpose in the
            // head section instead. Otherwise the purpose goes into the half card along with the
            // other half fields.
            if (carInfo.getCarHalfNumber() == null || carInfo.getCarHalfNumber().isEmpty()) {
                carHalfInfoCard.setVisibility(View.GONE);
                usesLayout.setVisibility(View.VISIBLE);
                usesObjectiveHead.setText(carInfo.getCarUsedPrespection());
            } else {
                halfCar.setText(carInfo.getCarHalfNumber());
                operatingModeCarHalf.setText(carInfo.getCarHalfActivity());
                driverNameCarHalf.setText(carInfo.getCarHalfOwnerName());
                usesObjective.setText(carInfo.getCarUsedPrespection());
                carStatusHalf.setText(carInfo.getCarHalfStatus());
                expireDateCarHalf.setText(carInfo.getCarHalfEndDate());
                manufacturingDateHalfView.setText(carInfo.getCarHalfManufacturingYear());
            }
        } else {
            Toast.makeText(context, data.getMsg(), Toast.LENGTH_LONG).show();
        }
    }

    public final void loadCarInfo() {
        // Posts uid and custom_token as form parameters. Volley calls getParams when it builds the
        // POST body, so the values are read from AppUtils at send time, not when the request is
        // constructed.
        StringRequest carRequest = new StringRequest(Request.Method.POST,
                "https://portal.example/portal/loadpermissiongoods/app/car-info",
                this::handleInfoResponse, this::handleInfoError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("custom_token", AppUtils.getCustomToken(context));
                return params;
            }
        };

        carRequest.setTag(requestTag);
        // The timeout is 6000 ms with one retry; Volley adds timeout times multiplier 1, so the
        // retry waits up to 12000 ms.
        carRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1f));
        RequestManager.getInstance(context).getRequestQueue().add(carRequest);
    }

    public final void showError(String message) {
        // Leaves the full layout's visibility unchanged and only swaps the spinner for the
        // message.
        progressBar.setVisibility(View.GONE);
        errorMessageView.setVisibility(View.VISIBLE);
        errorMessageView.setText(message);
    }

    @Override
    public void onError(Exception e) {
        // Handles failures reported through the DataView; the exception is logged under the tag
        // CarInfo with the user's uid.
        showError(getString(R.string.error));
        ErrorLogger.log("CarInfo", e, AppUtils.getUid(context));
        e.printStackTrace();
    }
}
