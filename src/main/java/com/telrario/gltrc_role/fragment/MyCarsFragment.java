/*
 * Shows the user's cars in a list and lets them add, remove or switch to a car. Each action is a
 * form POST whose JSON reply carries an int status and a msg string. onViewCreated finds the views
 * and calls loadCars, whose reply fills the shared cars list and hands it to a new CarAdapter; the
 * adapter calls back onSwitch or onRemove with a row position that indexes that same list. A
 * finished add, and a successful remove or switch, end in loadCars again, and a successful switch
 * first stores the new session fields through saveSession. Every request uses the context kept in
 * onAttach and the token read in onViewCreated, so onViewCreated must run before any of them.
 */
package com.telrario.gltrc_role.fragment;

import app.ui.CarAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.AppUtils;
import util.RequestManager;

import com.telrario.gltrc_role.HomeActivity;
import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.MyCarModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * Implements CarAdapter.CarActionListener because showCarList passes this fragment to the adapter,
 * which then calls onSwitch and onRemove with a position.
 */
public class MyCarsFragment extends Fragment implements CarAdapter.CarActionListener {
    public Context context;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public TextView  messageView;
    /**
     * Tag for the list request, so that onDestroy can cancel it by name.
     */
    public final String TAG_REQUEST = "my_cars";
    public SharedPreferences prefs;
    /**
     * Holds the cars of the last successful load. loadCars empties it and handleCarsResponse
     * refills it in reply order; onSwitch and onRemove read it by the adapter's position, so its
     * order must stay the order of the rows shown.
     */
    public final List<MyCarModel> cars = new ArrayList<>();
    /**
     * Built once in onViewCreated and reused for every remove and switch; each reply path of those
     * two requests dismisses it again.
     */
    public AlertDialog loadingDialog;
    /**
     * Read once in onViewCreated and sent as the token parameter by every request here; nothing in
     * this class rereads it, not even after a switch stores a new session.
     */
    public String token ="";
    /**
     * 0 while no remove confirmation is open. onRemove shows one only at 0 and raises it to 1, and
     * the yes, no and cancel handlers set it back to 0, so repeated taps cannot stack
     * confirmations.
     */
    public int dialogState =0;

    public MyCarsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_cars, container, false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept in a field because requests, dialogs, toasts and preference reads all use it,
        // including reply handlers that run well after this call.
        this.context = context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView= view.findViewById(R.id.my_cars_recycler);

        progressBar = view.findViewById(R.id.progressBarCar);
        messageView = view.findViewById(R.id.textViewCarMessage);
        TextView button_add = view.findViewById(R.id.button_add_car);
        // A ProgressDialog is held in the AlertDialog field, which it extends, so show and dismiss
        // work on it without a cast.
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage("تحميل");
        button_add.setOnClickListener(this::onAddCarClick);

        prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // The token must be set before loadCars below, since that request's getParams sends this
        // field.
        token = AppUtils.getToken(context);

        // The stored current car id is passed through loadCars to showCarList and on to the
        // adapter.
        String carId = AppUtils.getCurrentCarId(context);
        loadCars(carId);
    }

    private void onAddCarClick(View view) {
        showAddCarDialog();
    }

    /**
     * Builds a new adapter and layout manager on every call instead of updating the old ones.
     * carId is whatever loadCars was given: either the stored current car id or, after a switch,
     * the chosen head number.
     */
    public final void showCarList(List<MyCarModel> carsList,String carId) {

        CarAdapter carAdapter = new CarAdapter(carsList,carId,this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(carAdapter);
    }

    /**
     * Builds a fresh dialog on each tap. Its own progress bar, found in the dialog layout, shadows
     * the progressBar field, so the list's spinner is left alone while an add runs.
     */
    public final void showAddCarDialog() {
        final Dialog addCarDialog = new Dialog(context);
        addCarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addCarDialog.setContentView(R.layout.add_car_dialog);

        Button button_accept = addCarDialog.findViewById(R.id.enter_session);
        Button button_cancel = addCarDialog.findViewById(R.id.cancel_session);
        EditText carHead = addCarDialog.findViewById(R.id.car_head_);
        EditText password_car = addCarDialog.findViewById(R.id.password_car);
        LinearLayout linear_btn = addCarDialog.findViewById(R.id.linear_btn);
        final ProgressBar progressBar = addCarDialog.findViewById(R.id.add_car_progress);



        // The button row and the dialog's spinner are passed along so that onEnterSession can hide
        // one and show the other, and onAddCarDone can swap them back.
        button_accept.setOnClickListener(p ->  onEnterSession(carHead,  password_car, linear_btn,  progressBar,  addCarDialog,p));

       button_cancel.setOnClickListener(v -> onCancelSession( addCarDialog, v));

        if (!addCarDialog.isShowing()) {
            addCarDialog.show();
        }



    }

    private void onCancelSession(Dialog addCarDialog, View v) {
        // Cancelling clears the session through AppUtils before closing, the same step
        // onAddCarDone takes after an add.
        AppUtils.clearSession(requireActivity());

        if (addCarDialog.isShowing()) {
            addCarDialog.dismiss();
        }

    }

    /**
     * If either field is empty, shows a toast and leaves the dialog open for correction. Otherwise
     * hides the button row so the form cannot be sent twice while waiting, shows the dialog's
     * spinner, and gives addCar a callback that runs onAddCarDone.
     */
    private void onEnterSession(EditText carHead, EditText password_car, LinearLayout linear_btn, ProgressBar progressBar, Dialog addCarDialog, View p) {

        String car_head = carHead.getText().toString();
        String password_ = password_car.getText().toString();

        if (car_head.isEmpty() || password_.isEmpty()) {
            Toast.makeText(context, "الرجاء التأكد من جميع الحقول", Toast.LENGTH_LONG).show();
        }else {

            linear_btn.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            addCar(car_head,password_,(() ->

                    onAddCarDone(progressBar,linear_btn,addCarDialog)));

        }
    }

    /**
     * Runs once an add has ended, whether it succeeded or not. It restores the dialog's buttons
     * and spinner, dismisses the dialog and reloads the list with the stored current car id.
     */
    private void onAddCarDone(ProgressBar progressBar, LinearLayout linear_btn, Dialog addCarDialog) {


        AppUtils.clearSession(requireActivity());
        progressBar.setVisibility(View.GONE);
        linear_btn.setVisibility(View.VISIBLE);
        if (addCarDialog.isShowing()) {
            addCarDialog.dismiss();
        }
        String car_id = AppUtils.getCurrentCarId(context);
        loadCars(car_id);
    }

    public final void addCar(String car_head, String password_,CompletionCallback completionCallback) {

        String url="https://gltrc.com/ltrc/app/fleet/add";

        StringRequest request = new StringRequest(Request.Method.POST, url, response ->{

            handleAddResponse(completionCallback, response);

         } , error -> {
        handleAddError(completionCallback, error);
        })
        {


            // Volley calls this when it builds the form body, so uid and custom token are read
            // from AppUtils at send time, not when addCar is called.
            @Override
            public Map<String, String> getParams() {
                Map<String,String> map = new HashMap<String,String>();
                map.put("uid",AppUtils.getUid(context));
                map.put("car_head_number",car_head);
                map.put("pass",password_);
                map.put("token",token);
                map.put("mobile_type","3");
                map.put("custom_token", AppUtils.getCustomToken(context));
                return map;
            }
        };

        request.setTag("car_session");

        // No retry: a change the server is slow to answer must not be sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getInstance(context).getRequestQueue().add(request);

    }

    /**
     * The callback runs first, so the add dialog is restored and closed even though the request
     * failed.
     */
    private void handleAddError(CompletionCallback completionCallback, VolleyError error) {
        completionCallback.onComplete();
        error.printStackTrace();
        Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
    }

    /**
     * msg is shown for any status, and the callback runs for any status, so the list is reloaded
     * even after a refused add. Status 200 also hides messageView, which may still hold an earlier
     * load error. A reply missing status or msg lands in the catch, which still completes the
     * callback.
     */
    private void handleAddResponse(CompletionCallback completionCallback, String response) {
        if (!response.isEmpty()) {
            try {
                JSONObject responseObject = new JSONObject(response);
                int status = responseObject.getInt("status");
                String msg = responseObject.getString("msg");

                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                if (status == 200) {
                    messageView.setVisibility(View.GONE);
                }
                completionCallback.onComplete();

            }catch (JSONException e) {
                e.printStackTrace();
                completionCallback.onComplete();
                Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Empties cars before the request so the reply appends to an empty list rather than after the
     * old cars. The adapter is detached at the same time, so the old rows are not left on screen
     * while cars is empty.
     */
    public final void loadCars(String carId) {

        if (cars.size() > 0) {
            cars.clear();
            recyclerView.setAdapter(null);
        }
        String url="https://gltrc.com/ltrc/app/fleet/my-cars";
        StringRequest request = new StringRequest(Request.Method.POST, url, response ->{

            handleCarsResponse(carId,response);

        } , error -> {
        handleCarsError(error);

        })
        {

            @Override
            public Map<String, String> getParams() {
                Map<String,String> map = new HashMap<String,String>();
                map.put("custom_token", AppUtils.getCustomToken(context));
                map.put("uid", AppUtils.getUid(context));
                map.put("token",token);

                return map;
            }
        };

        request.setTag(TAG_REQUEST);

        // With Volley's default of one retry and a backoff multiplier of 1, the list request may
        // be sent twice: the first attempt waits 2500 ms, and the retry waits 2500 + 2500 × 1 =
        // 5000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(2500,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getInstance(context).getRequestQueue().add(request);

    }

    /**
     * A failed load hides the list spinner and shows the error string in messageView; cars stays
     * empty and no adapter is attached.
     */
    private void handleCarsError(VolleyError error) {
        error.printStackTrace();
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(context.getString(R.string.error));
    }

    /**
     * On status 200, each element of data must have car_head_id, car_head_number and queue. For
     * example, three elements give three models, appended in order and then shown. A missing key
     * or a non-object element throws into the catch, which shows the error; any elements read
     * before it stay in cars but are never shown. Any other status shows the server's msg. An
     * empty reply changes nothing, and the spinner stays as it was.
     */
    private void handleCarsResponse(String carId, String response) {
        if (!response.isEmpty()) {
            try {
                JSONObject responseObject = new JSONObject(response);
                int status = responseObject.getInt("status");
                String msg = responseObject.getString("msg");

                if (status == 200) {

                    JSONArray jsonArray = responseObject.getJSONArray("data");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        MyCarModel myCar = new MyCarModel();
                        JSONObject object = jsonArray.getJSONObject(i);

                        myCar.setId(object.getString("car_head_id"));
                        myCar.setVehicleHeadNumber(object.getString("car_head_number"));
                        myCar.setVehicleQueueDate(object.getString("queue"));
                        cars.add(myCar);

                    }

                    showCarList(cars, carId);

                    progressBar.setVisibility(View.GONE);

                }else {
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText(msg);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(context.getString(R.string.error));
            }

        }

    }

    @Override
    public void onSwitch(int position) {
        // The position indexes cars, the same list that showCarList gave the adapter. The switch
        // request sends the car's head number, not its id.
        String car = cars.get(position).getVehicleHeadNumber();
        switchCar(car);

    }

    @Override
    public void onRemove(int position) {
        // Asks for confirmation before anything is sent; only the yes button calls removeCar.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        builder.setTitle("إزالة المركبة");
        builder.setMessage("هل أنت متأكد من رغبتك بإزالة المركبة");
        builder.setPositiveButton("نعم", (dialog, which) -> {
            dialogState =0;
            // The head number is read from cars when yes is tapped, not when the dialog was built.
            removeCar(cars.get(position).getVehicleHeadNumber());
            dialog.dismiss();
        });

        builder.setNegativeButton("لا", (dialog, which) -> {
            dialogState =0;

        });

        // Dismissing with back or an outside touch must allow the dialog again
        builder.setOnCancelListener(dialog -> dialogState = 0);

        AlertDialog dialog = builder.create();
        if (!dialog.isShowing()) {
            if (dialogState == 0) {
                dialog.show();
                dialogState++;
            }
        }
    }

    /**
     * Shows the loading dialog before posting the head number; each reply path dismisses it.
     */
    public final void removeCar(String car_head) {

        loadingDialog.show();
        String url="https://gltrc.com/ltrc/app/fleet/remove";
        StringRequest request = new StringRequest(Request.Method.POST, url, response ->{

            handleRemoveResponse(response);

        } , error -> {
        handleRemoveError(error);
        })
        {


            @Override
            public Map<String, String> getParams() {
                Map<String,String> map = new HashMap<String,String>();
                map.put("custom_token", AppUtils.getCustomToken(context));
                map.put("uid", AppUtils.getUid(context));
                map.put("car_head_number",car_head);
                map.put("token",token);

                return map;
            }
        };

        request.setTag("remove_car");

        // No retry: a change the server is slow to answer must not be sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getInstance(context).getRequestQueue().add(request);

    }

    private void handleRemoveError(VolleyError error) {
        error.printStackTrace();
        loadingDialog.dismiss();
        Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
    }

    /**
     * The server's msg is shown for any status. Only 200 shows the list spinner and reloads with
     * the stored current car id, so the removed car drops out of the list. The loading dialog is
     * dismissed after that reload starts, and also in the catch.
     */
    private void handleRemoveResponse(String response) {
        if (!response.isEmpty()) {
            try {
                JSONObject responseObject = new JSONObject(response);
                int status = responseObject.getInt("status");
                String msg = responseObject.getString("msg");

                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                if (status == 200) {
                    progressBar.setVisibility(View.VISIBLE);

                     String car_id = AppUtils.getCurrentCarId(context);

                    loadCars(car_id);
                }
                loadingDialog.dismiss();


            } catch (JSONException e) {
                e.printStackTrace();
                loadingDialog.dismiss();
                Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
            }

        }
    }


    /**
     * Unlike add and remove, this keeps Volley's default retry. If the first 2500 ms attempt times
     * out, the switch is sent once more with a 5000 ms wait.
     */
    public final void switchCar(String car_head) {

        loadingDialog.show();
        String url="https://gltrc.com/ltrc/app/fleet/switch";
        StringRequest request = new StringRequest(Request.Method.POST, url, response ->{

            handleSwitchResponse(car_head, response);

        } , error -> {
            handleSwitchError(error);

        })
        {

            @Override
            public Map<String, String> getParams() {

                Map<String,String> map = new HashMap<String,String>();
                map.put("mobile_type","3");
                map.put("custom_token", AppUtils.getCustomToken(context));
                map.put("uid", AppUtils.getUid(context));
                map.put("car_head_number",car_head);
                map.put("token",token);

                return map;
            }
        };

        // This tag is not among those onDestroy cancels, so a switch still completes and its
        // session is still saved after the screen is gone.
        request.setTag("switch_car");

        request.setRetryPolicy(new DefaultRetryPolicy(2500,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getInstance(context).getRequestQueue().add(request);

    }

    private void handleSwitchError(VolleyError error) {
        error.printStackTrace();
        loadingDialog.dismiss();
        Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
    }

    /**
     * On 200, data must hold uid, sessid, session_name, car_head_activity, name and custom_token.
     * All six are read before saveSession, so a missing one throws into the catch and nothing is
     * stored. The list is then reloaded with the chosen head number passed as carId.
     */
    private void handleSwitchResponse(String car_head, String response) {
        if (!response.isEmpty()) {
            try {
                JSONObject responseObject = new JSONObject(response);
                int status = responseObject.getInt("status");
                String msg = responseObject.getString("msg");

                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                if (status == 200) {
                    JSONObject dataObject = responseObject.getJSONObject("data");

                    String uid = dataObject.getString("uid");
                    String sessid = dataObject.getString("sessid");
                    String session_name = dataObject.getString("session_name");
                    String head_activity = dataObject.getString("car_head_activity");
                    String name = dataObject.getString("name");
                    String custom_token = dataObject.getString("custom_token");

                    saveSession(name,car_head,uid,sessid,session_name,head_activity,custom_token);

                    progressBar.setVisibility(View.VISIBLE);

                    loadCars(car_head);
                }
                loadingDialog.dismiss();


            } catch (JSONException e) {
                e.printStackTrace();
                loadingDialog.dismiss();
                Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
            }

        }
    }


    /**
     * Writes the session fields into the "login" preferences with apply, which commits in memory
     * at once and writes to disk in the background. The chosen head number goes under carId, and
     * the name from the reply goes under userId.
     */
    public final void saveSession(String username, String car_id, String uid, String sessionid, String session_name,
                             String car_head_activity, String custom_token) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("userId", username);
        editor.putString("carId",car_id);
        editor.putString("uid",uid);
        editor.putString("sessionId",sessionid);
        editor.putString("sessionName",session_name);
        editor.putString("headActivity",car_head_activity);
        editor.putString("custom_token", custom_token);
        editor.apply();

        // requireActivity throws IllegalStateException when the fragment is no longer attached,
        // for example when a switch reply arrives after the user left. The catch keeps the saved
        // preferences and skips only the header refresh.
        try {
            ((HomeActivity) requireActivity()).updateCarHeadText();

        }catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }



    /**
     * The list and the add request go with the screen: their replies only update it. A remove or
     * switch runs on, and its reply reads the context kept at onAttach, since the switch brings the
     * new session that saveSession stores.
     */
    @Override
    public void onDestroy() {
        RequestManager.getInstance(context).cancelAll(TAG_REQUEST);
        RequestManager.getInstance(context).cancelAll("car_session");
        super.onDestroy();

    }

    /**
     * handleAddResponse and handleAddError call this so that addCar's caller learns the request
     * has ended. It is called after a failed request, an unparsable reply, or a parsed reply of
     * any status.
     */
    public interface CompletionCallback {
          void onComplete();
    }
}
