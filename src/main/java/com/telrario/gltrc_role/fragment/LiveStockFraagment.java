/*
 * Collects a half-car number, phone number and "nn" for the logged-in car head and posts them as a
 * livestock entry. onCreateView binds the fields and the submit button, while onViewCreated sets
 * the nav controller, carId and request queue that submission relies on. A click posts only when
 * all three fields are non-empty. The reply's msg is shown as a toast, and a "200" status moves to
 * the livestock list.
 */
package com.telrario.gltrc_role.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import util.RequestManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrario.gltrc_role.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveStockFraagment extends Fragment {
    public Context context;
    public AlertDialog progressDialog;
    public RequestQueue requestQueue;
    public NavController navController;
    public String carId;
    public EditText halfCarNumber, phoneNumber, nnNumber;
    public ProgressBar progressBar;
    public Button addButton;
    public String   username = "" ;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;

    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.live_stock_fragment, container, false);
        progressBar = root.findViewById(R.id.progressBarOption);
        addButton = root.findViewById(R.id.addNew);
        halfCarNumber = root.findViewById(R.id.half_car_num);
        phoneNumber = root.findViewById(R.id.phone_num);
        nnNumber = root.findViewById(R.id.nn_num);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("طلب تصريح");

         // Defaults to "empty" when no username was stored; here it is only written to the log.
         username = context.getSharedPreferences("login",
                Context.MODE_PRIVATE).getString("username", "empty");
        Log.d("carHeadActivvaty!!!" , username) ;


        addButton.setOnClickListener(this::onSubmitClick);

        // Inflate the layout for this fragment
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navController = Navigation.findNavController(view);
        // Falls back to "0" when no carId was stored; this is sent as car_head_number.
        carId = context.getSharedPreferences("login",
                Context.MODE_PRIVATE).getString("carId", "0");
        requestQueue = RequestManager.getInstance(context).getRequestQueue();

    }
    private void onSubmitClick(View view) {
        // Only emptiness is checked, so a field holding just spaces, such as "  ", passes and is
        // sent as typed.
        if (!halfCarNumber.getText().toString().isEmpty() &&
                !phoneNumber.getText().toString().isEmpty() &&
                !nnNumber.getText().toString().isEmpty()) {

            submitLiveStock();
        } else {
            Toast.makeText(context, "يرجى ملئ جميع الحقول", Toast.LENGTH_LONG).show();
        }

    }

    public void submitLiveStock() {
        String url = "https://transport.example/api/v1/livestock/submit";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                this::handleSubmitResponse, this::handleSubmitError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("car_head_number", carId);
                params.put("car_half_number", halfCarNumber.getText().toString());
                params.put("nn", nnNumber.getText().toString());
                params.put("phone_number", phoneNumber.getText().toString());
                Log.d("****params" ,params.toString()) ;

                return params;
            }
        };
        request.setTag("LIVE_STOCK");
        // No retry: an entry the server is slow to answer must not be sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * There is no empty-body check: an empty reply fails JSON parsing and shows the error text.
     */
    private void handleSubmitResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            String message = jsonObject.getString("msg");
            Log.d("****", jsonObject.toString());

            // The toast appears for every status; only "200" navigates away.
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

            if (status.equals("200")) {
                navController.navigate(R.id.liveStockListFragment);
            }
        } catch (JSONException e) {
            // A body that is not JSON with "status" and "msg" shows the error text.
            e.printStackTrace();
            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
        }
    }


    private void handleSubmitError(VolleyError error) {
        error.printStackTrace();
        // A network failure gets its own text, separate from the parse-error string resource.
        Toast.makeText(context, "خطأ في الشبكة", Toast.LENGTH_LONG).show();
    }
}
