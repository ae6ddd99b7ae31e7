/*
 * Shows a screen for requesting a permit for the car head number stored in the "login"
 * preferences. On view creation it sends two Volley POSTs in parallel: one fills the spinner from
 * actionOptions, and the other fills the RecyclerView from permissionOptions and sets the notes
 * text. Picking a spinner entry stores its id in selectedOptionId. The add button then asks for
 * confirmation and sends that id through a Retrofit POST, and a "200" reply navigates up. onAttach
 * must run before onCreateView, which reads the stored context, and every Volley request carries
 * the "OptionFragment" tag so onDestroy can cancel it.
 */
package com.telrario.gltrc_role.fragment;

import app.ui.PermissionOptionAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui2.StatusResponse;

import util.AppUtils;
import util.RequestManager;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.ActionOption;
import com.telrario.gltrc_role.model.PermisiionForzeenOption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

public class OptionFraagment extends Fragment {

    /**
     * Set in onAttach. onCreateView, the toasts and the request parameters all read it, so none of
     * them works before the fragment is attached.
     */
    public Context context;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public TextView messageView, notesView;
    public Button addButton;
    public Spinner spinner;
    public AlertDialog progressDialog;
    public NavController navController;
    public RequestQueue requestQueue;
    /**
     * Final, so the adapter built in showOptions holds this same list object. sendOptionRequest
     * clears it in place and handleRequestResponse refills it.
     */
    public final List<PermisiionForzeenOption> permissionOptions = new ArrayList<>();
    /**
     * Spinner positions map one-to-one onto this list, because handleOptionsResponse builds the
     * spinner's adapter directly on it.
     */
    public List<ActionOption> actionOptions = new ArrayList<>();
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 0 means "nothing chosen". onAddClicked refuses to continue while it is 0, so an option whose
     * server id is 0 can never be confirmed.
     */
    public Integer selectedOptionId = 0;
    /**
     * Overwritten in onCreateView from preferences, where a missing key yields the literal
     * "empty". That value is then sent as car_head_number unchanged.
     */
    public String carId = "";
    public boolean isRequestPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        progressBar = view.findViewById(R.id.progressBarOption);
        messageView = view.findViewById(R.id.opetion_message);
        addButton = view.findViewById(R.id.addNew);
        spinner = view.findViewById(R.id.idSpiinner);
        notesView = view.findViewById(R.id.notsss);
        // showOptions installs a fresh LinearLayoutManager again each time it runs.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));


        addButton.setOnClickListener(this::onAddClicked);

        // A ProgressDialog is an AlertDialog, so the field type accepts it. It is only shown and
        // dismissed by sendConfirmation and its callback.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("طلب تصريح");
        requestQueue = RequestManager.getInstance(context).getRequestQueue();

        SharedPreferences pref = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // Read once per view creation. Both the ask request and the confirm call send this value.
        carId = pref.getString("carId", "empty");
        Log.d("carHeadActivvaty!!!", carId);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // الحصول على الكائن المحدد
                ActionOption selectedOption = actionOptions.get(position);

                selectedOptionId = selectedOption.getId();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(context, "الرجاء اختيار حقل", Toast.LENGTH_LONG).show();
            }
        });

        // The two requests are independent, and their replies can arrive in either order. Each
        // handler touches only its own widgets.
        loadOptions();
        sendOptionRequest();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The successful confirmation path uses this to leave the screen, so that path relies on
        // onViewCreated having run.
        navController = Navigation.findNavController(view);
    }

    private void onAddClicked(View v) {
        // The Integer is unboxed for the comparison with 0.
        if (selectedOptionId != 0) {
            // The id travels as text because the confirm call sends it as the form field "entity".
            showConfirmDialog(selectedOptionId.toString());
        } else {
            showToast("يرجى اختيار اجراء");

        }
    }
    private void onConfirmClicked(String optionId, DialogInterface dialog, int which) {
        sendConfirmation(optionId);
    }
    /**
     * Only the positive button triggers sendConfirmation. The negative button has no listener, so
     * it just closes the dialog.
     */
    public final void showConfirmDialog(String optionId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        builder.setTitle("تصريح مركبة الشحن");
        builder.setMessage("هل أنت متأكد من رغبتك بطلب تصريح مركبة الشحن ؟");
        builder.setPositiveButton("موافق", (dialog, which) -> onConfirmClicked(optionId, dialog, which));
        builder.setNegativeButton("إلغاء", null);
        builder.create().show();
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;

    }

    @Override
    public void onDestroy() {
        // Volley delivers nothing for a cancelled request, so a late options or request reply
        // does not reach a fragment that is gone.
        RequestManager.getInstance(context).cancelAll("OptionFragment");
        super.onDestroy();
    }

    /**
     * Uses the stored context, which remains set after detach.
     */
    public final void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
    /**
     * requireContext() throws IllegalStateException once the fragment is detached, unlike
     * showToast.
     */
    public final void showToastActivity(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Posts only the uid. Volley calls getParams when the body is built and form-encodes the
     * returned map.
     */
    public final void loadOptions() {
        Request<String> req = new StringRequest(Request.Method.POST,
                "https://portal.example/app/api/v1/license/get_options",
                this::handleOptionsResponse, this::handleOptionsError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                return params;
            }
        };
        // onDestroy cancels every request carrying this tag.
        req.setTag("OptionFragment");
        // 2500 ms initial timeout, one retry, multiplier 1. The retry therefore waits 2500 + 2500
        // × 1 = 5000 ms before the request finally fails.
        req.setRetryPolicy(new DefaultRetryPolicy(2500, 1, 1));
        RequestManager.getInstance(requireContext()).getRequestQueue().add(req);

    }

    /**
     * Expects a JSON object whose "status" is numeric and whose "data" is an array of {id,
     * vallue}. For example, {"status":200,"data":[{"id":3,"vallue":"x"}]} yields one option with
     * id 3. A missing key or a non-numeric status throws JSONException and ends in the catch
     * branch.
     */
    private void handleOptionsResponse(String response) {

        if (!response.isEmpty()) {
            try {
                JSONObject all = new JSONObject(response);
                int status = all.getInt("status");
                if (status == 200) {
                    JSONArray array = all.getJSONArray("data");
                    Log.d("ARRRARARAR", array.toString());
                    // A view made again on this instance loads the options again.
                    actionOptions.clear();
                    for (int i = 0; i < array.length(); i++) {
                        ActionOption option = new ActionOption();

                        JSONObject object = array.getJSONObject(i);
                        option.setId(object.getInt("id"));
                        option.setVallue(object.getString("vallue"));
                        actionOptions.add(option);
                    }
                    // ArrayAdapter renders each item with its toString(), so the spinner text
                    // comes from ActionOption.toString(). The same layout is used for both the
                    // closed view and the drop-down.
                    ArrayAdapter adapter = new ArrayAdapter<>(context, R.layout.spinner_visa, actionOptions);
                    adapter.setDropDownViewResource(R.layout.spinner_visa);
                    spinner.setAdapter(adapter);
                    progressBar.setVisibility(View.GONE);
                } else {
                    Toast.makeText(context, "حصل خطأ", Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }


            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
                messageView.setText(getString(R.string.error));
                Toast.makeText(context, getString(R.string.error), Toast.LENGTH_LONG).show();
            }

        } else {
            // An empty body reveals messageView without changing its text.
            progressBar.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);

        }



    }


    /**
     * Volley calls this after the retry policy is exhausted or a non-2xx response arrives.
     */
    private void handleOptionsError(VolleyError error) {
        error.printStackTrace();
        progressBar.setVisibility(View.GONE);
        messageView.setText(getString(R.string.error));
        Toast.makeText(context, getString(R.string.error), Toast.LENGTH_LONG).show();
    }


    public final void sendOptionRequest() {
        // Clearing the list and detaching the adapter keeps a repeated call from appending new
        // rows after stale ones.
        if (permissionOptions.size() > 0) {
            permissionOptions.clear();
            recyclerView.setAdapter(null);
        }

        Request<String> req = new StringRequest(Request.Method.POST,
                "https://portal.example/app/api/v1/license/request/ask",
                this::handleRequestResponse, this::handleRequestError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                // car_head_number carries the stored carId, which may be the "empty" fallback.
                params.put("car_head_number", carId);
                return params;
            }
        };
        req.setTag("OptionFragment");
        req.setRetryPolicy(new DefaultRetryPolicy(2500, 1, 1));
        RequestManager.getInstance(requireContext()).getRequestQueue().add(req);

    }


    /**
     * The reply must hold "status", "msg", "notes_1" and "notes_2". If any of them is missing,
     * JSONException jumps to the catch branch before notesView changes.
     */
    private void handleRequestResponse(String response) {
        if (!response.isEmpty()) {
            try {
                Log.d("DMAL;SDJAS", response);
                JSONObject all = new JSONObject(response);
                int status;

                // a "null" status counts as a failed request
                if (!all.getString("status").equals("null")) {
                    status = all.getInt("status");
                } else {
                    status = 1;
                }
                String message = all.getString("msg");

                String notes_1 = all.getString("notes_1");
                String notes_2 = all.getString("notes_2");

                // The two notes are shown on separate lines. For example, "A" and "B" are
                // displayed as "A", newline, "B".
                String notes = notes_1+"\n"+notes_2;

                notesView.setText(notes);


                // Only this branch fills permissionOptions, and it appends to whatever the list
                // already holds.
                if (status == 200) {
                    JSONArray array = all.getJSONArray("data");
                    Log.d("AASkpsa", array.toString());
                    for (int i = 0; i < array.length(); i++) {
                        PermisiionForzeenOption newOptionOrder = new PermisiionForzeenOption();
                        JSONObject object = array.getJSONObject(i);
                        newOptionOrder.setLabel(object.getString("label"));
                        newOptionOrder.setValue(object.getString("value"));
                        permissionOptions.add(newOptionOrder);
                    }
                    showOptions(permissionOptions);
                    progressBar.setVisibility(View.GONE);
                } else {
                    showToastActivity(message);
                    addButton.setClickable(false);
                    addButton.setText(message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
                messageView.setText(getString(R.string.error));
                showToastActivity(getString(R.string.error));
                Log.d("ndalskdalskndas", e.getLocalizedMessage());
            }

        } else {
            // An empty body hides the spinner and the add button completely, leaving only the
            // error text.
            progressBar.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(getString(R.string.error));
            Log.d("ndalskdalskndas111", "heewwe");

        }
    }
    private void handleRequestError(VolleyError error) {
        error.printStackTrace();
        progressBar.setVisibility(View.GONE);
        messageView.setText(getString(R.string.error));
        showToastActivity(getString(R.string.error));
        Log.d("ndalskdalskndas111123", String.valueOf(error.getLocalizedMessage()));
    }

    /**
     * Builds a new adapter on the given list each time. requireContext() means this must run while
     * the fragment is attached.
     */
    public final void showOptions(List<PermisiionForzeenOption> optionList) {
        PermissionOptionAdapter adapter = new PermissionOptionAdapter(requireContext(), optionList);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Each call builds a new OkHttp client that logs full request and response bodies. The base
     * URL passes through RequestManager.rewriteUrl and ends in "/", which Retrofit requires for
     * relative paths such as "confirm/".
     */
    public Retrofit createConfirmService() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        return new Retrofit.Builder().baseUrl(RequestManager.rewriteUrl(requireContext(), "https://portal.example/app/api/v1/license/request/")).addConverterFactory(GsonConverterFactory.create()).client(client).build();
    }


    /**
     * Hides the add button and shows both progress indicators until the callback restores them.
     * Retrofit on Android delivers the callback on the main thread, so views can be touched there.
     */
    public void sendConfirmation(String optionId) {
        progressDialog.show();
        addButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Sends the uid, carId and the chosen option id. The id goes into the form field "entity".
        createConfirmService().create(ConfirmApi.class).confirm(AppUtils.getUid(context), carId, optionId)
                .enqueue(new Callback<StatusResponse>() {
                    @Override
                    public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                        // A reply to a screen the user has left changes nothing.
                        if (!isAdded()) return;
                        if (response.isSuccessful()) {
                            StatusResponse responseBody = response.body();
                            progressDialog.dismiss();
                            if (responseBody != null) {
                                addButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                // The status is compared as a string, so only an exact "200"
                                // counts as success.
                                if (responseBody.getStatus().equals("200")) {
                                    showToast(responseBody.getMessage().toString());
                                    // On success the screen is left, and the back stack returns to
                                    // the previous destination.
                                    navController.navigateUp();
                                } else {
                                    showToast(responseBody.getMessage().toString());

                                }
                                progressDialog.dismiss();
                            } else {
                                addButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                showToast(getString(R.string.error));
                                progressDialog.dismiss();
                            }
                        } else {
                            // Handle unsuccessful response
                            addButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            showToast(getString(R.string.error));
                            progressDialog.dismiss();
                            Log.e("API_ERROR", "Response code: " + response.code());
                            // errorBody().string() consumes the body, so it can be read only once.
                            // The IOException path covers a failed read.
                            if (response.errorBody() != null) {
                                addButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                try {
                                    showToast(getString(R.string.error));

                                    progressBar.setVisibility(View.GONE);
                                    Log.e("API_ERROR_BODY", response.errorBody().string()); // Log the error body
                                } catch (IOException e) {
                                    showToast(getString(R.string.error));

                                    progressBar.setVisibility(View.GONE);
                                    Log.e("API_ERROR_BODY", "Error parsing error body.", e);
                                }
                                progressDialog.dismiss();
                                progressBar.setVisibility(View.GONE);
                            }


                        }
                    }

                    @Override
                    public void onFailure(Call<StatusResponse> call, Throwable t) {
                        // Handle failure
                        if (!isAdded()) return;
                        showToast(getString(R.string.error));
                        progressDialog.dismiss();
                        addButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        // Log rejects a null message, which some failures carry
                        Log.e("API_RESPONSED", String.valueOf(t.getMessage()));
                    }
                });
    }


    /**
     * The path "confirm/" resolves against the base URL built in createConfirmService. The three
     * parameters are sent form-encoded as uid, car_head_number and entity.
     */
    public interface ConfirmApi {
        @FormUrlEncoded
        @POST("confirm/")
        Call<StatusResponse> confirm(@Field("uid") String uid, @Field("car_head_number") String carHead, @Field("entity") String entity);
    }
}
