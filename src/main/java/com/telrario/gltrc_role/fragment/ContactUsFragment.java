/*
 * A contact screen with two phone numbers, two mobile numbers fetched from the server, an email
 * address and a subject-and-message form. onViewCreated binds the views, routes their clicks to
 * onClick and starts the GET for the mobile numbers, whose reply fills the two mobile views.
 * onClick dials a tapped number, opens a mail app for the email, or posts the form through
 * sendMessage. While the form is sent, a progress bar replaces the send button until the reply
 * handler restores it or navigates up. Scrolling or tapping the background hides the keyboard.
 */
package com.telrario.gltrc_role.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import util.AppUtils;
import util.RequestManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrario.gltrc_role.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsFragment extends Fragment implements View.OnClickListener {
    public TextView phoneCall1View;
    public TextView phoneCall2View;
    public TextView mobileCall1View;
    public TextView mobileCall2View;
    public TextView emailView;
    public EditText messageInput;
    public EditText subjectInput;
    public Button sendButton;
    public ProgressBar progressBar;
    /**
     * Trimmed text of the most recently tapped number view, set just before dialNumber is called.
     */
    public String selectedPhone;
    public Context context;
    public NavController navController;
    /**
     * Tags only the mobile-number GET; the message POST uses "contact". onDestroy cancels both.
     */
    public final String requestTag = "Mobile";

    private void handleMobileNumbers(String response) {
        // Expects a reply shaped like {"status":200,"data":{"0":"...","1":"..."}}. getString turns
        // the numeric 200 into "200", and keys "0" and "1" fill the first and second mobile views;
        // any other status leaves both unchanged.
        if (!response.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.getString("status");
                if (status.equals("200")) {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    String num1 = dataObject.getString("0");
                    String num2 = dataObject.getString("1");
                    mobileCall1View.setText(num1);
                    mobileCall2View.setText(num2);
                }
            } catch (JSONException e) {
                // A malformed reply or a missing key leaves both mobile views as laid out, because
                // both reads happen before either view is set; nothing is shown to the user.
                e.printStackTrace();
            }
        }
    }

    private boolean onScrollTouch(View v, MotionEvent event) {
        if (event != null) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                AppUtils.hideKeyboard((Activity) context);
            }
        }
        // False keeps the touch unconsumed so scrolling continues; the cast above needs an
        // Activity host.
        return false;
    }

    private void handleMessageResponse(String response) {
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.getString("status");
                String msg = jsonObject.getString("msg");
                // Success is status "1", and a numeric 1 reads the same. The button stays hidden
                // here because the screen is left through navigateUp.
                if (status.equals("1")) {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    navController.navigateUp();
                } else {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    sendButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        } else {
            Toast.makeText(context, "حدث خطأ حاول مرة اخرى", Toast.LENGTH_LONG).show();
            sendButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void handleMessageError(VolleyError error) {
        // Volley reports network failures and non-success HTTP statuses here, and the form is
        // restored.
        error.printStackTrace();
        Toast.makeText(context, "خطأ في الشبكة", Toast.LENGTH_LONG).show();
        sendButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending mobile-number and message requests.
        RequestManager.getInstance(context).cancelAll(requestTag);
        RequestManager.getInstance(context).cancelAll("contact");
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        phoneCall1View = view.findViewById(R.id.phoneCall1);
        phoneCall2View = view.findViewById(R.id.phoneCall2);
        mobileCall1View = view.findViewById(R.id.mobileCall1);
        mobileCall2View = view.findViewById(R.id.mobileCall2);
        emailView = view.findViewById(R.id.emailInfo);
        progressBar = view.findViewById(R.id.progressBarContact);
        messageInput = view.findViewById(R.id.sendInfoInput);
        subjectInput = view.findViewById(R.id.subjectInput);
        sendButton = view.findViewById(R.id.sendInfoBtn);
        ScrollView scrollView = view.findViewById(R.id.scrollViewContactUs);
        LinearLayout layout = view.findViewById(R.id.linearLayoutContactUs);

        // All five contact views and the send button share onClick, which dispatches on the view
        // id.
        phoneCall1View.setOnClickListener(this);
        phoneCall2View.setOnClickListener(this);
        mobileCall1View.setOnClickListener(this);
        mobileCall2View.setOnClickListener(this);
        emailView.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        // Resolved from the view, so the fragment must be hosted in a navigation graph for
        // navigateUp after a successful send.
        navController = Navigation.findNavController(view);
        scrollView.setOnTouchListener(this::onScrollTouch);
        layout.setOnClickListener(this::onLayoutClick);
        // Runs on every view creation, so returning to this screen requests the numbers again.
        fetchMobileNumbers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_us, container, false);
    }

    public final void fetchMobileNumbers() {
        // A GET with no parameters; a failure is only printed, which leaves the mobile views as
        // laid out.
        StringRequest mobileRequest = new StringRequest(Request.Method.GET,
                "https://portal.example/portal/app/agency/mobile-number",
                this::handleMobileNumbers, Throwable::printStackTrace);

        mobileRequest.setTag(requestTag);
        // The timeout is 6000 ms with one retry, and multiplier 1 doubles the retry's timeout to
        // 12000 ms.
        mobileRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1f));
        RequestManager.getInstance(context).getRequestQueue().add(mobileRequest);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.sendInfoBtn) {
            // Sends only when both fields have text; otherwise the tap does nothing and shows no
            // error. Both values are trimmed before sending.
            if (!messageInput.getText().toString().isEmpty() && !subjectInput.getText().toString().isEmpty()) {
                String subject = subjectInput.getText().toString().trim();
                String description = messageInput.getText().toString().trim();
                sendButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // Arguments go description first, then subject, matching sendMessage's parameter
                // order.
                sendMessage(description, subject);
            }
        } else {
            // Each number view passes its own trimmed text to dialNumber; an id that matches none
            // of the branches is ignored.
            if (id == R.id.phoneCall1) {
                selectedPhone = phoneCall1View.getText().toString().trim();
                dialNumber(selectedPhone);
            } else {
                if (id == R.id.phoneCall2) {
                    selectedPhone = phoneCall2View.getText().toString().trim();
                    dialNumber(selectedPhone);
                } else {
                    if (id == R.id.mobileCall1) {
                        selectedPhone = mobileCall1View.getText().toString().trim();
                        dialNumber(selectedPhone);
                    } else {
                        if (id == R.id.mobileCall2) {
                            selectedPhone = mobileCall2View.getText().toString().trim();
                            dialNumber(selectedPhone);
                        } else {
                            if (id == R.id.emailInfo) {
                                openEmail(emailView.getText().toString().trim());
                            }
                        }
                    }
                }
            }
        }
    }

    public final void dialNumber(String selectedNumber) {
        // The literal "----" is rejected with a toast and never reaches the dialer.
        if (selectedNumber.equals("----")) {
            Toast.makeText(context, "الرقم غير صحيح", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + selectedNumber));
            // ACTION_DIAL only opens the dialer with the number, so it needs no CALL_PHONE.
            context.startActivity(intent);
        }
    }

    public final void sendMessage(String description, String subject) {
        StringRequest messageRequest = new StringRequest(Request.Method.POST,
                "https://portal.example/portal/loadpermissiongoods/app/massege-to-portal",
                this::handleMessageResponse, this::handleMessageError) {
            @Override
            public Map<String, String> getParams() {
                // Subject is sent as title and the message as desc, alongside uid and
                // custom_token, in a form-encoded POST body that Volley builds at send time.
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("title", subject);
                params.put("desc", description);
                params.put("custom_token", AppUtils.getCustomToken(context));
                return params;
            }
        };

        messageRequest.setTag("contact");
        messageRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1f));
        RequestManager.getInstance(context).getRequestQueue().add(messageRequest);
    }

    public final void openEmail(String email) {
        // The mailto URI lets the system pick a mail app. If none is installed, startActivity
        // throws ActivityNotFoundException and a toast is shown instead.
        Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email));
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "لا يوجد تطبيق للبريد الإلكتروني", Toast.LENGTH_LONG).show();
        }
    }

    private void onLayoutClick(View v) {
        // Tapping the background hides the soft keyboard; the cast requires an Activity host.
        AppUtils.hideKeyboard((Activity) context);
    }
}
