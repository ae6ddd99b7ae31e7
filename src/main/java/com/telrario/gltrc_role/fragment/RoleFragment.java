/*
 * Shows the queue position of the logged-in vehicle and lets the user act on it. A POST to the
 * queue-check endpoint fills in the queue number and decides which of the delay, delay-cancel,
 * final-confirm and cancel-load buttons are visible. Each action posts to its own endpoint and,
 * once its reply parses, runs that check again so the screen follows the server. Final
 * confirmation runs through a dialog, a loading spinner, a location permission check,
 * LocationHelper and then a POST of the coordinates, with url and pid kept in fields between those
 * steps. Cancelling a load is two posts to one endpoint: the second carries confirmed=1 and is
 * sent only after the user accepts the server's message.
 */
package com.telrario.gltrc_role.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.telrario.gltrc_role.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import location.LocationHelper;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppUtils;
import util.RequestManager;

/**
 * Implements OnClickListener only for the two delay buttons. The other buttons get method
 * references or lambdas instead.
 */
public class RoleFragment extends Fragment implements View.OnClickListener {

    /**
     * Volley tag for the queue check. onDestroy cancels requests carrying this tag or lastTag.
     */
    private final String roleTag = "role";
    private final String lastTag = "last";
    /**
     * url and pid are written only by showFinalConfirmDialog and read later by the location
     * callback, so they describe the entry whose confirm button was tapped last. delayDate keeps
     * the last picked date across dialogs.
     */
    private String url, pid, order, delayDate;
    /**
     * Read from the login preferences in onViewCreated and sent with the queue, location and
     * cancel requests.
     */
    private String carHeadNumber;
    private TextView driverNameText, headNumberText, trailerTypeText, processText;
    private TextView goodsTypeText, docNumberText, updateDateText, queueNoText, orderText;
    private Button web1Button, web2Button, lastDocButton, finalConfirmButton, cancelLoadButton;
    private Button delayRoleButton, delayCancelButton;

    private Button extraLoadButton;
    /**
     * Set in onAttach. Every request, dialog and toast uses it, so nothing here may run before
     * attachment.
     */
    private Context context;
    private RequestQueue requestQueue;
    private SwipeRefreshLayout refreshLayout;
    private LocationHelper locationHelper;
    /**
     * Blocking spinner for final confirmation and the confirmed cancel. Each path that shows it
     * must reach a dismiss in some callback, or it stays on screen.
     */
    private AlertDialog loadingDialog;
    /**
     * Registered in a field initializer, so registration happens before the fragment is created,
     * as the activity result API requires. Results go to onPermissionsResult.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    this::onPermissionsResult);
    private TextView statusText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_role, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing carId gives "0", and that value is then sent as car_head_number.
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        carHeadNumber = prefs.getString("carId", "0");
        Log.d("carHeadIdcarHeadIdSS", carHeadNumber);
        requestQueue = RequestManager.getInstance(context).getRequestQueue();
        locationHelper = new LocationHelper(context);
        queueNoText = view.findViewById(R.id.queueNo);
        web1Button = view.findViewById(R.id.web1);
        web2Button = view.findViewById(R.id.web2);
        lastDocButton = view.findViewById(R.id.lastDoc);
        finalConfirmButton = view.findViewById(R.id.final_confirm);
        orderText = view.findViewById(R.id.txtOrder);
        cancelLoadButton = view.findViewById(R.id.cancel_load);
        delayRoleButton = view.findViewById(R.id.delay_role_button);
        delayCancelButton = view.findViewById(R.id.delay_cancel_button);
        statusText = view.findViewById(R.id.textViewStatus);

        refreshLayout = view.findViewById(R.id.swipe_to_refresh_role);
        // ProgressDialog is a subclass of AlertDialog, so it fits this field. setCancelable(false)
        // stops back presses from hiding it while a request runs.
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage("جاري التحميل");
        loadingDialog.setCancelable(false);
        extraLoadButton = view.findViewById(R.id.extraLoad);


        // The final-confirm and cancel-load buttons are not wired here. handleCheckQueueResponse
        // attaches their listeners once the server supplies the url and pid they act on.
        lastDocButton.setOnClickListener(this::onLastDocClicked);
        web1Button.setOnClickListener(this::openLoadPermissionGoodsPage);
        web2Button.setOnClickListener(this::openInstPage);
        refreshLayout.setOnRefreshListener(this::onRefresh);
        delayRoleButton.setOnClickListener(this);
        delayCancelButton.setOnClickListener(this);


        // This callback is the second half of the final-confirm flow: onFinalConfirmed shows the
        // spinner and asks for a location, and the outcome arrives here. The two failure branches
        // dismiss the spinner, while success leaves that to the location post handlers.
        locationHelper.setCallback(new LocationHelper.LocationCallback() {
            @Override
            public void onLocationReceived(String coordinates) {
                // Sends the final confirmation together with the received coordinates
                postLocation(url, pid, coordinates);
            }

            @Override
            public void onLocationDisabled() {
                showToast("الرجاء تفعيل الموقع و اذونات الموقع");
                loadingDialog.dismiss();
            }

            @Override
            public void onError(Exception e) {
                loadingDialog.dismiss();
                showToast("حدث خطأ في الحصول على الموقع يرجى المحاولة لاحقا");
                e.printStackTrace();
            }
        });
        locationHelper.start();

    }

    /**
     * Only the two delay buttons are registered with this listener. The cancel path goes straight
     * to a confirmation dialog with action "cancel", while the delay path needs a date first.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.delay_role_button) {
            showDelayDatePicker();
        } else if (id == R.id.delay_cancel_button) {
            showConfirmDialog("الغاء تأجيل", "هل ترغب بالغاء التأجيل ؟", "cancel");
        }
    }

    /**
     * Opens the instructions page in WebPrintPage, passing its address as the url extra.
     */
    private void openInstPage(View view) {
        Intent intent = new Intent(context, WebPrintPage.class);
        intent.putExtra("url", "https://portal.example/queue/inst");

        context.startActivity(intent);
    }

    /**
     * Checks the queue again on every resume, so coming back from the web pages shows the current
     * state.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetchQueueStatus();
    }

    /**
     * Pull-to-refresh handler. The spinner is cleared by stopRefreshing in the queue-check
     * response and error handlers.
     */
    private void onRefresh() {
        fetchQueueStatus();
    }

    private void openLoadPermissionGoodsPage(View view) {
        Intent intent = new Intent(context, WebPrintPage.class);
        intent.putExtra("url", "https://portal.example/queue/loadPermissionGoods");
        context.startActivity(intent);
    }

    private void onLastDocClicked(View view) {
        showLastDocDialog();
    }

    /**
     * The view argument only matches the click-listener shape. url and pid were captured when the
     * queue response set up this listener.
     */
    private void onFinalConfirmClicked(String url, String pid, View view) {
        showFinalConfirmDialog(url, pid);
    }

    /**
     * Starts the first, unconfirmed cancel request. The server's reply decides whether a
     * confirmation dialog follows.
     */
    private void onCancelLoadClicked(String pid, View view) {
        cancelLoadWithoutConfirm(pid);
    }

    /**
     * Stores url and pid in fields before the dialog appears, because the location callback that
     * sends the confirmation has no other way to reach them. The negative button only closes the
     * dialog.
     */
    private void showFinalConfirmDialog(String url, String pid) {
        this.pid = pid;
        this.url = url;
        new AlertDialog.Builder(context, R.style.MyDialogTheme)
                .setTitle("التثبيت النهائي")
                .setMessage("هل انت متأكد من التثبيت النهائي")
                .setPositiveButton("موافق", this::onFinalConfirmed)
                .setNegativeButton("إلغاء", null)
                .create().show();
    }

    /**
     * The spinner goes up before the permission check so it covers the whole wait, including any
     * permission prompt. It is dismissed by a location failure or by the post's response or error.
     */
    private void onFinalConfirmed(DialogInterface dialog, int which) {
        loadingDialog.show();
        requestLocationPermission();
    }

    /**
     * Hands the permission grants straight to LocationHelper, which decides what happens next.
     */
    private void onPermissionsResult(Map<String, Boolean> result) {
        locationHelper.handlePermissions(result);
    }

    /**
     * Each flag is true when that permission is missing. The prompt is launched only when both are
     * missing, and then it asks for fine location alone. If either one is granted, the helper
     * fetches a location at once. For example, coarse granted and fine denied gives false && true,
     * so fetchLocation runs without a prompt.
     */
    private void requestLocationPermission() {
        boolean fineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
        boolean coarseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;

        if (fineLocation && coarseLocation) {
            permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        } else {
            locationHelper.fetchLocation();
        }
    }

    /**
     * Asks the server for this vehicle's queue state, and handleCheckQueueResponse redraws the
     * screen from the reply. Called on resume, on pull-to-refresh and after each parsed action
     * reply.
     */
    private void fetchQueueStatus() {

        StringRequest request = new StringRequest(Request.Method.POST, "https://portal.example/api/loadpermissiongoods/check-queue",
                this::handleCheckQueueResponse, this::handleCheckQueueError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("version_code", String.valueOf(62));
                params.put("custom_token", AppUtils.getCustomToken(context));
                params.put("car_head_number", carHeadNumber);
                // The log gets a copy without custom_token, while the params actually sent keep
                // it.
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("custom_token");
                Log.d("dadasLLL:", loggedParams.toString());
                return params;
            }
        };
        request.setTag(roleTag);
        // 2500 ms initial timeout, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Loads the last document for the dialog passed in. The response lambda holds on to that
     * dialog, so each request fills the window it was sent for.
     */
    private void fetchLastDoc(Dialog dialog) {
        Log.d("CountTime://", "1");
        StringRequest request = new StringRequest(Request.Method.POST, "https://portal.example/api/loadpermissiongoods/get-last-doc",
                response -> handleLastDocResponse(dialog, response), this::handleLastDocError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("custom_token", AppUtils.getCustomToken(context));
                params.put("uid", AppUtils.getUid(context));
                return params;
            }
        };
        // 6000 ms timeout, longer than the queue check's 2500 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(lastTag);
        requestQueue.add(request);
    }

    /**
     * Sends the final confirmation to the url the server gave in the queue response, along with
     * pid, coordinates, the device ID under mac and the car number. Both outcomes end in handlers
     * that dismiss the spinner.
     */
    private void postLocation(String url, String pid, String coordinates) {
        StringRequest request = new StringRequest(Request.Method.POST, url,
                this::handleLocationResponse, this::handleLocationError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("pid", pid);
                params.put("coordinates", coordinates);
                params.put("mac", getAndroidId());
                params.put("car_head_number", carHeadNumber);
                return params;
            }
        };
        request.setTag("Location");
        request.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Settings.Secure.ANDROID_ID is a device identifier kept by the platform, and this value is
     * what gets sent as mac.
     */
    private String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Each getString throws JSONException when its key is missing. A reply that lacks any key read
     * here stops the update at that point and falls into the catch, leaving the rest of the screen
     * unchanged. A date_flag of "1" shows the status text, but any other value does not hide text
     * shown earlier.
     */
    private void handleCheckQueueResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            String dateFlag = jsonObject.getString("date_flag");
            Log.d("FGHJKL", jsonObject.toString());
            if (dateFlag.equals("1")) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(jsonObject.getString("date_body"));
            }


            // A status of "1" means the vehicle has a queue entry. Any other value shows the
            // server's msg in place of the number.
            if (status.equals("1")) {
                order = jsonObject.getString("order");
                queueNoText.setText(order);

                // An order_queue of "1" offers a delay and "2" offers cancelling one. Any other
                // value leaves both buttons as they were.
                String delayOptions = jsonObject.getString("order_queue");
                if (delayOptions.equals("1")) {
                    delayRoleButton.setVisibility(View.VISIBLE);
                    delayCancelButton.setVisibility(View.GONE);
                }
                if (delayOptions.equals("2")) {
                    delayCancelButton.setVisibility(View.VISIBLE);
                    delayRoleButton.setVisibility(View.GONE);

                }


                // These locals shadow the url field. The field gets this value only when the user
                // taps the confirm button.
                String id = jsonObject.getString("order_queue_pid");
                String url = jsonObject.getString("url");
                String allowed_hours_flag = jsonObject.getString("allowed_hours_flag");
                String final_confirm = jsonObject.getString("final_confirm");
                Log.d("Adsasdas", jsonObject.toString());

                // Listeners are attached again on every response, so the lambdas capture the url
                // and pid of the latest reply. The cancel button can only appear when
                // final_confirm is "1".
                if (final_confirm.equals("1")) {
                    finalConfirmButton.setVisibility(View.VISIBLE);
                    finalConfirmButton.setOnClickListener(v -> onFinalConfirmClicked(url, id, v));
                    if (jsonObject.getString("can_cancel").equals("1")) {
                        cancelLoadButton.setVisibility(View.VISIBLE);
                        cancelLoadButton.setOnClickListener(v -> onCancelLoadClicked(id, v));
                    } else {
                        cancelLoadButton.setVisibility(View.GONE);
                    }
                } else {
                    finalConfirmButton.setVisibility(View.GONE);
                    cancelLoadButton.setVisibility(View.GONE);
                }
            } else {
                queueNoText.setText(jsonObject.getString("msg"));
                // Not in the queue: the buttons would act on the url and pid of an entry now gone.
                finalConfirmButton.setVisibility(View.GONE);
                cancelLoadButton.setVisibility(View.GONE);
            }
            // The success path must clear the refresh spinner here, just as the catch does, since
            // either path can end the request.
            stopRefreshing();
        } catch (JSONException e) {
            e.printStackTrace();
            stopRefreshing();
        }
    }


    /**
     * Network or timeout failure of the queue check. The screen keeps its last values.
     */
    private void handleCheckQueueError(VolleyError error) {
        error.printStackTrace();
        stopRefreshing();
        showToast("خطأ في الشبكة");
    }

    /**
     * An empty body or the literal text null returns early with an error toast and no parse
     * attempt. A status other than "1" leaves the dialog with its layout defaults. The views are
     * looked up on the dialog, since they live in the last_doc_item layout and not in the
     * fragment's view.
     */
    private void handleLastDocResponse(Dialog dialog, String response) {
        if (response == null || response.isEmpty() || response.equals("null")) {
            showToast("حدث خطأ");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if (status.equals("1")) {
                JSONObject docInfo = jsonObject.getJSONObject("last-doc-info");
                updateDateText = dialog.findViewById(R.id.upDateLast);
                driverNameText = dialog.findViewById(R.id.driverNameLast);
                headNumberText = dialog.findViewById(R.id.headNumberLast);
                trailerTypeText = dialog.findViewById(R.id.trailerTypeLast);
                processText = dialog.findViewById(R.id.processLast);
                goodsTypeText = dialog.findViewById(R.id.goodsTypeLast);
                docNumberText = dialog.findViewById(R.id.docNumberLast);

                updateDateText.setText(docInfo.getString("doc_created_date"));
                driverNameText.setText(docInfo.getString("driver_name"));
                headNumberText.setText(docInfo.getString("car_head_number"));
                trailerTypeText.setText(docInfo.getString("car_half_number"));
                processText.setText(docInfo.getString("doc_proccess_id"));
                goodsTypeText.setText(docInfo.getString("goodType"));
                docNumberText.setText(docInfo.getString("doc_number"));
            }
            // stopRefreshing here matters only if a pull-to-refresh is running at the same time.
            // Otherwise it does nothing.
            stopRefreshing();
        } catch (JSONException e) {
            e.printStackTrace();
            stopRefreshing();
            showToast("حدث خطأ");
        }
    }

    private void handleLastDocError(VolleyError error) {
        error.printStackTrace();
        stopRefreshing();
        showToast("خطأ في الشبكة");
    }

    /**
     * Dismisses the spinner first so it goes away whatever the reply holds. Only status "200"
     * hides the confirm button straight away. The msg toast and the queue refresh follow on any
     * status when msg is present, so the refresh redraws the buttons from the server's state.
     */
    private void handleLocationResponse(String response) {
        loadingDialog.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("status").equals("200")) {
                finalConfirmButton.setVisibility(View.GONE);
            }
            showToast(jsonObject.getString("msg"));
            fetchQueueStatus();
        } catch (JSONException e) {
            e.printStackTrace();
            showToast("حدث خطأ");
        }
    }

    private void handleLocationError(VolleyError error) {
        loadingDialog.dismiss();
        error.printStackTrace();
        showToast("خطأ في الشبكة");
    }

    /**
     * Checks isRefreshing first, so any handler can call this whether or not a pull-to-refresh
     * started the request.
     */
    private void stopRefreshing() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Builds a dialog that only its cancel button closes, sends the last-doc request before
     * showing it, and fills it when the reply arrives. Width and height are copied into params
     * here but applied only after show, once the dialog's window is in use.
     */
    private void showLastDocDialog() {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.last_doc_item);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        Button cancelButton = dialog.findViewById(R.id.cancel);
        fetchLastDoc(dialog);
        cancelButton.setOnClickListener(view -> dismissDialog(dialog, view));
        if (!dialog.isShowing()) {
            dialog.show();
            dialog.getWindow().setAttributes(params);
        }
    }

    /**
     * Static and ignores the view. It dismisses the dialog only if it is still showing.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request and result codes are passed to LocationHelper; the result intent is not
        // passed on.
        locationHelper.onActivityResult(requestCode, resultCode);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;


    }

    /**
     * Asks the server to remove the delay for this user. Reached only when the confirm dialog's
     * action is not "delay".
     */
    private void cancelDelay() {

        StringRequest request = new StringRequest(Request.Method.POST, "https://portal.example/api/app/queue/postponed/cut",
                this::handleDelayCancelResponse, this::handleDelayCancelError) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("custom_token", AppUtils.getCustomToken(context));
                params.put("uid", AppUtils.getUid(context));

                return params;
            }
        };

        request.setTag("Cancel_delay");
        request.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * An empty reply is dropped silently. Otherwise the msg is shown and the queue checked again
     * so the delay buttons swap.
     */
    private void handleDelayCancelResponse(String response) {
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                showToast(jsonObject.getString("msg"));
                fetchQueueStatus();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleDelayCancelError(VolleyError error) {
        error.printStackTrace();
        showToast("خطأ في الشبكة");
    }


    /**
     * First cancel step: the same endpoint as cancelLoad, but without confirmed, so the server
     * answers with a message the user must accept. Default retries apply here, unlike in
     * cancelLoad.
     */
    private void cancelLoadWithoutConfirm(String pid) {
        StringRequest request = new StringRequest(Request.Method.POST, "https://portal.example/api/app/v2/load-cancel/cancel",
                response -> handleLoadCancelResponse(pid, response),
                this::handleLoadCancelError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("pid", pid);
                params.put("token", "");
                params.put("custom_token", AppUtils.getCustomToken(context));
                params.put("car_head_number", carHeadNumber);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(2500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag("cancel_load");
        requestQueue.add(request);
    }

    /**
     * The queue is checked again before deciding what to show. Status "200" opens a dialog with
     * the server's msg and passes the same pid on to the confirmed step; other statuses only show
     * the msg as a toast. Dismissing the spinner does nothing visible here, because this step
     * never shows it.
     */
    private void handleLoadCancelResponse(String pid, String response) {
        if (response == null || response.isEmpty()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            String message = jsonObject.getString("msg");
            fetchQueueStatus();
            if (status.equals("200")) {
                showCancelLoadDialog(pid, message);
            } else {
                showToast(message);
            }
            loadingDialog.dismiss();
        } catch (JSONException e) {
            loadingDialog.dismiss();
            e.printStackTrace();
        }
    }

    private void handleLoadCancelError(VolleyError error) {
        loadingDialog.dismiss();
        error.printStackTrace();
        showToast("خطأ في الشبكة");
    }

    /**
     * Confirming sends the second, confirmed request for the pid carried over from the first step.
     * The negative button ends the flow with nothing sent.
     */
    private void showCancelLoadDialog(String pid, String message) {
        new AlertDialog.Builder(context, R.style.MyDialogTheme)
                .setTitle("إلغاء التحميل")
                .setMessage(message)
                .setPositiveButton("موافق", (dialog, which) -> onCancelLoadConfirmed(pid, dialog, which))
                .setNegativeButton("إلغاء", null)
                .create()
                .show();
    }

    /**
     * The spinner covers the confirmed request and is dismissed in its response and error
     * handlers.
     */
    private void onCancelLoadConfirmed(String pid, DialogInterface dialog, int which) {
        loadingDialog.show();
        cancelLoad(pid);
    }

    private void cancelLoad(String pid) {
        StringRequest request = new StringRequest(Request.Method.POST, "https://portal.example/api/app/v2/load-cancel/cancel",
                this::handleCancelLoadResponse, this::handleCancelLoadError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("pid", pid);
                params.put("token", "");
                params.put("custom_token", AppUtils.getCustomToken(context));
                params.put("confirmed", "1");
                params.put("car_head_number", carHeadNumber);
                return params;
            }
        };
        // No retry: a cancel the server is slow to answer must not be sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag("cancel_load");
        requestQueue.add(request);
    }

    /**
     * Dismisses the spinner on every path, including an empty body. Any parsed reply triggers a
     * queue check so the cancel and confirm buttons reflect the result.
     */
    private void handleCancelLoadResponse(String response) {
        if (response == null || response.isEmpty()) {
            loadingDialog.dismiss();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            String message = jsonObject.getString("msg");
            fetchQueueStatus();
            if (status.equals("200")) {
                showToast(message);
            } else {
                showToast(message);
            }
            loadingDialog.dismiss();
        } catch (JSONException e) {
            loadingDialog.dismiss();
            e.printStackTrace();
        }
    }

    private void handleCancelLoadError(VolleyError error) {
        loadingDialog.dismiss();
        error.printStackTrace();
        showToast("خطأ في الشبكة");
    }

    /**
     * Opens on today's date. The minimum date is one second before now, which keeps today
     * selectable while blocking every earlier day.
     */
    private void showDelayDatePicker() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.DatePickerDialogTheme, this::onDateSelected, year, month, day);
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();
    }

    /**
     * The picker's month is zero-based, hence month + 1, and the parts are not zero-padded: month
     * index 0 with day 7 gives the year followed by "-1-7". The string is kept in delayDate and
     * shown in the confirm dialog.
     */
    private void onDateSelected(DatePicker view, int year, int month, int dayOfMonth) {
        delayDate = year + "-" + (month + 1) + "-" + dayOfMonth;
        showConfirmDialog("تأجيل", "هل ترغب بالتأجيل الى تاريخ " + delayDate, "delay");
    }

    /**
     * The action string decides what the positive button does, so the same dialog serves both
     * delay and delay-cancel.
     */
    private void showConfirmDialog(String title, String message, String action) {
        new AlertDialog.Builder(context, R.style.MyDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("موافق", (dialog, which) -> onDelayDialogConfirmed(action, dialog, which))
                .setNegativeButton("إالغاء", null)
                .create()
                .show();
    }

    /**
     * Any action other than "delay" cancels the delay. The null check guards the delay path, which
     * is reached only after onDateSelected has set delayDate.
     */
    private void onDelayDialogConfirmed(String action, DialogInterface dialog, int which) {
        if (action.equals("delay")) {
            if (delayDate != null) {
                submitDelay(delayDate);
            } else {
                showToast("الرجاء اختيار تاريخ التأجيل");
            }
        } else {
            cancelDelay();
        }
    }

    /**
     * Posts the chosen date as postponed_date. The reply is shown as a toast and the queue checked
     * again so the delay buttons update.
     */
    private void submitDelay(String date) {
        StringRequest request = new StringRequest(Request.Method.POST, "https://portal.example/api/app/queue/postponed/car",
                this::handleDelayResponse, this::handleDelayError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("custom_token", AppUtils.getCustomToken(context));
                params.put("uid", AppUtils.getUid(context));
                params.put("postponed_date", date);
                return params;
            }
        };
        request.setTag("Delay_Role");
        request.setRetryPolicy(new DefaultRetryPolicy(6000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    private void handleDelayResponse(String response) {
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                jsonObject.getString("status");
                showToast(jsonObject.getString("msg"));
                fetchQueueStatus();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleDelayError(VolleyError error) {
        error.printStackTrace();
        showToast("خطأ في الشبكة");
    }

    /**
     * Cancels pending queue-check and last-doc requests by tag so their handlers do not run
     * against a destroyed fragment. Requests with other tags stay in the queue.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        RequestManager.getInstance(context).cancelAll(roleTag);
        RequestManager.getInstance(context).cancelAll(lastTag);

    }

}
