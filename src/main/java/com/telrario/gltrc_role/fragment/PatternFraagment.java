/*
 * Lets the user choose one of seven fixed activity types and, after confirming, posts an entry
 * request with the user's uid, the car id saved at login and the chosen activity id. onCreateView
 * binds the views, reads the car id from the "login" preferences and fills the spinner, whose
 * listener keeps selectedActionId current. A submit tap goes through onSubmitClicked,
 * showConfirmDialog and onConfirmSubmit to submitEntry, which builds a Retrofit client and queues
 * the call. If the server's status is "200", the fragment navigates back with the NavController
 * stored in onViewCreated; any other outcome shows a toast and leaves the user on the screen.
 */
package com.telrario.gltrc_role.fragment;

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

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.ui2.StatusResponse;

import util.AppUtils;
import util.RequestManager;

import com.android.volley.RequestQueue;
import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.ActionPattrenModel;
import com.telrario.gltrc_role.model.PermisiionForzeenOption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Screen fragment; the context saved in onAttach is used for toasts, dialogs and preferences for
 * the rest of its life.
 */
public class PatternFraagment  extends Fragment {

    public Context context;
    public TextView messageView;
    public ProgressBar progressBar;
    public NavController navController;
    public String carId = "";
    public final List<PermisiionForzeenOption> permissionOptions = new ArrayList<>();
    public AlertDialog progressDialog;
    public RequestQueue requestQueue;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public TextView noticeView;
    public List<ActionPattrenModel> actionList;
    public Spinner actionSpinner;
    /**
     * Holds 0 until the spinner reports a choice; the list ids run from 1 to 7, so 0 cannot be
     * mistaken for a real choice.
     */
    public Integer selectedActionId = 0;
    public Button submitButton;

    public PatternFraagment() {
    }


    @Override

    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so code outside lifecycle calls, such as the network callbacks and dialog builders,
        // has a Context to use.
        this.context = context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Every view lookup below depends on this layout, so ids such as addNew and idSpiinner
        // must exist in it.
        View view = inflater.inflate(R.layout.pattren_fragment, container, false);

        progressBar = view.findViewById(R.id.progressBarOption);
        messageView = view.findViewById(R.id.opetion_message);
        submitButton = view.findViewById(R.id.addNew);
        actionSpinner = view.findViewById(R.id.idSpiinner);
        noticeView = view.findViewById(R.id.notsss);
        // The listener only reads selectedActionId when tapped, so wiring it before the spinner is
        // filled is fine.
        submitButton.setOnClickListener(v -> onSubmitClicked(v));
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("طلب تصريح");
        // The shared queue is fetched here, but the submit path below sends its request through
        // Retrofit instead.
        requestQueue = RequestManager.getInstance(context).getRequestQueue();
        SharedPreferences sharedPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // Falls back to the literal "empty" when no car was saved at login.
        carId = sharedPreferences.getString("carId", "empty");
        Log.d("carHeadActivvaty!!!", carId);

        actionList = new ArrayList<>();

        // The ids here are what later travel as activity_id, and the list order is the spinner
        // order because the adapter is backed by this same list.
        actionList.add(new ActionPattrenModel(1, "نقل النفط الخام ومشتقاته بالصهاريج"));
        actionList.add(new ActionPattrenModel(2, "\u0646\u0642\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0644 \u0627\u0644\u0633\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0631\u0627\u062a"));
        actionList.add(new ActionPattrenModel(3, "\u0646\u0642\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0644 \u0627\u0644\u0645\u062b\u0642\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0644\u0627\u062a"));
        actionList.add(new ActionPattrenModel(4, "\u0646\u0642\u0640\u0640\u0640\u0640\u0640\u0640\u0644 \u0627\u0644\u0645\u0648\u0627\u062f \u0627\u0644\u0645\u0628\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631\u062f\u0629"));
        actionList.add(new ActionPattrenModel(5, "نقل البضائع العامه على الطرق"));
        actionList.add(new ActionPattrenModel(6, "\u0646\u0642\u0644 \u0627\u0644\u0627\u063a\u0646\u0627\u0645 \u0648\u0627\u0644\u0645\u0648\u0627\u0634\u0640\u064a"));
        actionList.add(new ActionPattrenModel(7, "\u0646\u0642\u0640\u0644 \u0627\u0644\u0632\u064a\u0648\u062a \u0627\u0644\u0646\u0628\u0627\u062a\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0647"));

// Use an ArrayAdapter with a custom layout
        ArrayAdapter<ActionPattrenModel> adapter = new ArrayAdapter<>(context, R.layout.spinner_visa, actionList);

// Set a drop-down view resource for the adapter
        adapter.setDropDownViewResource(R.layout.spinner_visa);

// Attach the adapter to the spinner
        actionSpinner.setAdapter(adapter);


        // Each selection overwrites selectedActionId, so the last pick is the one that gets
        // submitted.
        actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes actionList directly; for example position 2 gives the model
                // with id 3, which is then sent as "3".
                ActionPattrenModel selectedAction = actionList.get(position);
                selectedActionId = selectedAction.getId();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Only reports the empty state; selectedActionId keeps whatever value it last had.
                Toast.makeText(context, "الرجاء اختيار حقل", Toast.LENGTH_LONG).show();

            }
        });

        return view;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored for submitEntry's success path, which calls navigateUp after a status of "200".
        navController = Navigation.findNavController(view);
    }

    // Method to determine button click action
    private void onSubmitClicked(View view) {
        // Only continue once an action has been picked
        if (selectedActionId != 0) {
            // Show custom dialog box for confirmation
            showConfirmDialog(selectedActionId.toString());
        } else {
            // Ask the user to pick an action
            showToast("يرجى اختيار اجراء");
        }
    }
    /**
     * The id arrives as a String because the API field is a String; the negative button has no
     * listener, so it only closes the dialog and sends nothing.
     */
    public final void showConfirmDialog(String actionId) {
        // Display a custom confirmation dialog here

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        alertDialog.setTitle("تصريح مركبة الشحن");
        alertDialog.setMessage("هل أنت متأكد من رغبتك بطلب تصريح مركبة الشحن ؟");
        alertDialog.setPositiveButton("موافق", (dialog, which) -> {
            onConfirmSubmit(actionId, dialog, which);
        });
        alertDialog.setNegativeButton("إلغاء", null);
        alertDialog.create().show();
    }

    /**
     * The dialog and which arguments are ignored; confirming always submits the id captured when
     * the dialog was built.
     */
    private void onConfirmSubmit(String actionId, DialogInterface dialog, int which) {
        // Submit the request once the user confirms
        submitEntry(actionId);
    }

    /**
     * Uses the context saved in onAttach, so it can still show a toast right after navigateUp has
     * been called.
     */
    public final void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
    /**
     * Form-encoded POST to "entry/", resolved against the base URL from buildApiService; carId is
     * sent under the car_head_number field.
     */
    public interface SubmitEntryApi {
        @FormUrlEncoded
        @POST("entry/")
        Call<StatusResponse> submitEntry(@Field("uid") String uid,
                                         @Field("car_head_number") String carHeadNumber,
                                         @Field("activity_id") String actionId);
    }

    /**
     * Hiding the button while the call is in flight stops repeat taps from queuing the same entry
     * twice; each callback path that runs while the fragment is still added shows it again.
     */
    public void submitEntry(String actionId) {
        // Show progress and hide the submit button
        submitButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Call the API
        buildApiService().create(SubmitEntryApi.class).submitEntry(AppUtils.getUid(context), carId, actionId).enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                // A reply to a screen the user has left changes nothing.
                if (!isAdded()) return;
                // isSuccessful covers only HTTP 2xx codes; a 2xx reply with no body is handled as
                // a generic error below.
                if (response.isSuccessful()) {
                    StatusResponse statusResponse = response.body();
                    if (statusResponse != null) {
                        submitButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        // The status field in the body decides the outcome regardless of the HTTP
                        // code: only "200" leaves the screen, and any other value keeps the user
                        // here with the server's message shown.
                        if (statusResponse.getStatus().equals("200")) {
                            // Navigation happens before the toast; the toast still shows because
                            // it does not depend on this fragment's view.
                            navController.navigateUp();

                            showToast(statusResponse.getMessage().toString());
                        } else {
                            showToast(statusResponse.getMessage().toString());
                        }


                    } else {
                        submitButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        showToast(getString(R.string.error));
                    }
                } else {
                    submitButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    showToast(getString(R.string.error));
                    // Non-2xx replies are logged with their code so a server rejection can be told
                    // apart from a network failure, which is handled in onFailure.
                    Log.e("API_ERROR", "Response code: " + response.code());
                    if (response.errorBody() != null) {
                        submitButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                        try {
                            showToast(getString(R.string.error));

                            // Reading the error body can throw IOException, which is why this read
                            // is wrapped in its own try.
                            Log.e("API_ERROR_BODY", response.errorBody().string());
                        } catch (IOException e) {
                            showToast(getString(R.string.error));
                            Log.e("API_ERROR_BODY", "Error parsing error body.", e);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                if (!isAdded()) return;
                submitButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // Covers failures where no HTTP reply arrived, such as no connection or a timeout,
                // and uses the same restore-and-toast handling as the error paths above.
                showToast(getString(R.string.error));
                // Log rejects a null message, which some failures carry
                Log.e("API_RESPONSED", String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * A new OkHttp client and Retrofit instance are built on every submit and are not reused
     * between calls.
     */
    public Retrofit buildApiService() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs the full request and response bodies, including the uid and car id form
        // fields.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .build();

        // The base URL ends with "/", so the relative "entry/" path resolves under "activity/";
        // requireContext throws IllegalStateException if the fragment is detached when this runs.
        return new Retrofit.Builder()
                .baseUrl(RequestManager.rewriteUrl(requireContext(), "https://portal.example/app/api/v1/activity/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
    }
}
