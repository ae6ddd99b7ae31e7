/*
 * Lets a driver file a complaint and see earlier ones. Once the view exists, two Volley POSTs
 * keyed by uid and car head number run side by side. One fills the complaint RecyclerView with
 * grouped entries; the other fills the document spinner after a placeholder row. Picking an image
 * decodes it, then a background thread JPEG-compresses and Base64-encodes it into imageData.
 * Submitting validates the fields, asks for confirmation in a dialog, and posts the form; a
 * success response reloads the complaint list.
 */
package com.telrario.gltrc_role.fragment;

import app.ui.OuterCompAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.AppUtils;
import util.RequestManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrario.gltrc_role.ComplemntsDetails;
import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.CompModel;
import com.telrario.gltrc_role.model.DocumetnModel;
import com.telrario.gltrc_role.model.OuterCompModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.listener.ComplaintClickListener;

public class DriverComplaints extends Fragment implements ComplaintClickListener {
    /**
     * Host context captured in onAttach; every request, toast, preference read and dialog uses it,
     * so none of that can run before the fragment is attached.
     */
    Context context;
    private RequestQueue requestQueue;
    /**
     * Read in onViewCreated from the "login" preferences key "carId", defaulting to "0", and sent
     * with every request.
     */
    private String carHeadNumber;
    private EditText notesInput;
    private Spinner docSpinner;
    private Button submitButton;
    /**
     * Written only through setDocNumber by the spinner listener. It is null until a selection
     * arrives and "0" for the placeholder row; validateInputs rejects both.
     */
    private String docNumber;
    private TextView phoneInput;
    private TextView driverNameInput;
    private RecyclerView complaintsList;
    private TextView messageView;
    private TextView importImageView;
    private ProgressBar progressBar;

    // Store selected image data (Base64 string), written by the encoding thread
    private volatile String imageData = "";
    /**
     * Random file name set on the main thread at each successful pick and shown in
     * importImageView; it stays empty until the first pick.
     */
    private String imageName = "";

    // ActivityResultLauncher to handle image selection
    private final ActivityResultLauncher<String> imagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            this::onImagePicked
    );
    private final List<CompModel> complaintModels = new ArrayList<>();
    /**
     * Backing list of the spinner, shared by reference with DocumentAdapter. Index 0 is the
     * placeholder added in loadDocuments, and server documents follow in response order.
     */
    private final List<DocumetnModel> documentModels = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.driver_complaints, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        notesInput = view.findViewById(R.id.compTxt);
        docSpinner = view.findViewById(R.id.docTxt);
        submitButton = view.findViewById(R.id.submit);
        phoneInput = view.findViewById(R.id.ph);
        driverNameInput = view.findViewById(R.id.driverName);
        progressBar = view.findViewById(R.id.progressBar);
        complaintsList = view.findViewById(R.id.recView);
        messageView = view.findViewById(R.id.textViewMessage);

        importImageView = view.findViewById(R.id.importImageVisa);
        importImageView.setOnClickListener(this::openImagePicker);

        // Same singleton queue the load methods fetch again from RequestManager; only the submit
        // request uses this field.
        requestQueue = RequestManager.getInstance(context).getRequestQueue();
        carHeadNumber = context.getSharedPreferences("login", Context.MODE_PRIVATE).getString("carId", "0");

        // Both loads run concurrently. loadComplaints turns the progress bar on, and the document
        // handlers hide it once their response is handled.
        loadComplaints();
        loadDocuments();
        submitButton.setOnClickListener(this::onSubmitClicked);
    }

    /**
     * Opens the details screen for the tapped complaint, passing its id under the extra key "id".
     */
    @Override
    public void onComplaintClick(String complaintId) {
        Intent intent = new Intent(context, ComplemntsDetails.class);
        intent.putExtra("id", complaintId);
        startActivity(intent);
    }

    /**
     * Expects a body like {status, msg, data:[{doc_number, value}, ...]}. With status 200 each
     * entry is appended after the placeholder, so two entries give a three-row spinner, and a
     * fresh adapter and listener are attached. An empty body is ignored, and another status shows
     * msg. A missing status, msg or data key throws into the catch, which writes the generic error
     * text.
     */
    private void handleDocumentsResponse(String response) {
        if (!response.isEmpty()) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                int status = jsonResponse.getInt("status");
                String msg = jsonResponse.getString("msg");
                Log.d("OBJEEECCCCT",jsonResponse.toString());
                if (status == 200) {
                    JSONArray jsonArray = jsonResponse.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Retrieve both 'doc_number' and 'value' from the JSONObject
                        String documentNumber = jsonObject.optString("doc_number", "Unknown Label");
                        String value = jsonObject.optString("value", "No Data");

                        // Create a new DocumetnModel object and set both doc number and value
                        DocumetnModel document = new DocumetnModel();
                        document.setDoc_number(documentNumber);
                        document.setValue(value);

                        // Add the object to the list
                        documentModels.add(document);
                    }
                    // The adapter gets the very list it later reads through getDocumentModels,
                    // which keeps adapter positions and list indexes the same.
                    DocumentAdapter docAdapter = new DocumentAdapter(DriverComplaints.this,context, android.R.layout.simple_spinner_item, documentModels);
                    docSpinner.setAdapter(docAdapter);
                    // The spinner starts on position 0, the placeholder, so docNumber stays null
                    // or "0" until the user picks a real document.
                    docSpinner.setOnItemSelectedListener(new DocumentSelectionListener(DriverComplaints.this));
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText(msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
                messageView.setText(getString(R.string.error));
            }
        }
    }

    /**
     * Network or server failure of the document load: hides the progress bar and writes the
     * generic error text.
     */
    private void handleDocumentsError(VolleyError error) {
        error.printStackTrace();
        progressBar.setVisibility(View.GONE);
        messageView.setText(getString(R.string.error));
    }


    /**
     * Callback when an image is picked.
     * Converts the image to a Base64 string and stores it.
     */
    private void onImagePicked(Uri uri) {
        // GetContent yields a null uri when the picker is dismissed, which leaves the current
        // image and name untouched.
        if (uri != null) {
            try {
                Bitmap bitmap;
                // ImageDecoder exists from API 28; older devices use the MediaStore loader.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), uri);
                    bitmap = ImageDecoder.decodeBitmap(source);
                } else {
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                }
                // JPEG compression and Base64 encoding run off the main thread, since a full-size
                // photo can take noticeable time. Until they end there is no image to send.
                imageData = "";
                // storeImageData writes the volatile imageData from this thread, so validateInputs
                // on the main thread sees the new value once encoding is done. Submitting before
                // then is refused as if no image were chosen.
                new Thread(() -> storeImageData(bitmap)).start();
                // The name is random and unrelated to the picked file, and it shows right away
                // even while the data is still encoding.
                imageName = generateImageName();
                Log.d("Image Selection", "Image Name: " + imageName);
                importImageView.setText(imageName);
            } catch (IOException e) {
                // A decode failure throws before imageData is cleared, so the earlier image and
                // name both stay.
                e.printStackTrace();
            }

        }
    }

    /**
     * Handles the submit button click.
     * Validates inputs and shows a confirmation dialog if valid.
     */
    private void onSubmitClicked(View view) {
        // Nothing is sent here; the request only goes out from the dialog's positive button.
        if (validateInputs()) {
            String dialogTitle = "تقديم شكاوى";
            String dialogMessage = "هل انت متاكد من تقديم الشكوى";

            showConfirmDialog(dialogTitle, dialogMessage);
        }
    }

    /**
     * Handles the server response after submitting the complaint.
     */
    private void handleSubmitResponse(String response) {
        // getString turns a numeric status into text, so both 200 and "200" pass the success
        // check. Success shows msg, reloads the complaint list and hides the keyboard; any other
        // status only shows msg. A null or empty body does nothing.
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                String status = jsonResponse.getString("status");
                String msg = jsonResponse.getString("msg");

                if (status.equals("200")) {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    loadComplaints();
                    // The context stored in onAttach is the host activity, which the keyboard
                    // helper takes.
                    AppUtils.hideKeyboard(((Activity) context));
                } else {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, getString(R.string.error), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles any error during submit request.
     */
    private void handleSubmitError(VolleyError error) {
        error.printStackTrace();
        Toast.makeText(context, "خطأ في الشبكة", Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Called when the submit confirmation dialog is confirmed.
     */
    private void onConfirmSubmit(DialogInterface dialog, int which) {
        // The bar is shown before the request is queued and hidden by the response or error
        // handler.
        progressBar.setVisibility(View.VISIBLE);
        submitComplaint(carHeadNumber);
    }

    /**
     * Creates a new submit request to the backend.
     * Sends the user id and complaint details.
     */
    public final void submitComplaint(String carHeadNumber) {
        Request<String> submitRequest = new StringRequest(Request.Method.POST, "https://backend.example/app/api/v1/complaints/add", this::handleSubmitResponse, this::handleSubmitError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("car_head_number", carHeadNumber);
                params.put("notes", notesInput.getText().toString());
                params.put("phone_number", phoneInput.getText().toString());
                params.put("name", driverNameInput.getText().toString());
                params.put("doc_number", docNumber);
                // Send the image name and image data as Base64.
                params.put("image_name", imageName);
                params.put("comp_image", imageData);

                return params;
            }
        };
        submitRequest.setTag("Confirm_Role");
        // 6000 ms timeout, one retry, multiplier 1.0. Volley grows the timeout by itself times the
        // multiplier after a failure, so the second attempt waits 12000 ms.
        submitRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0f));
        requestQueue.add(submitRequest);
    }

    /**
     * Displays the list of complaints in the RecyclerView.
     */
    public final void showComplaintList(List<OuterCompModel> complaintList) {
        // Each call builds a new adapter and layout manager, replacing the list wholesale rather
        // than updating it; taps come back to onComplaintClick.
        OuterCompAdapter customOuterAdapter = new OuterCompAdapter(complaintList, context, this::onComplaintClick);
        complaintsList.setLayoutManager(new LinearLayoutManager(context));
        complaintsList.setAdapter(customOuterAdapter);
    }

    /**
     * Displays a confirmation dialog before final submission.
     */
    public final void showConfirmDialog(String title, String msg) {
        // Styled with MyDialogTheme; the context must be an activity for the dialog window to
        // show.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("موافق", (dialog, which) -> onConfirmSubmit(dialog, which));
        // A null listener makes the cancel button just dismiss the dialog.
        builder.setNegativeButton("إلغاء", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Validates required inputs before submitting.
     */
    public final boolean validateInputs() {
        String phoneNumber = phoneInput.getText().toString();
        String driverName = driverNameInput.getText().toString();

        if (docNumber == null || docNumber.equals("0")) {
            Toast.makeText(context, "يرجى اختيار وثيقة صالحة", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!phoneNumber.matches("^07\\d{8}$")) {
            Toast.makeText(context, "يرجى إدخال رقم هاتف صالح يبدأ بـ 07 ويكون بطول 10 أرقام", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (driverName.isEmpty()) {
            Toast.makeText(context, "يرجى إدخال اسم السائق", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Empty both before any pick and while the background encoding of a new pick is still
        // running.
        if (imageData.isEmpty()){
            Toast.makeText(context, "يرجى تحميل صورة", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }


    /**
     * Expects data to be an array of arrays; each inner array of {label, value, id} objects
     * becomes one OuterCompModel, with value stored through setKey. For data [[a, b], [c]] the
     * screen gets two groups, holding two entries and one entry. An empty data array changes
     * nothing on screen, and one missing key throws into the catch, dropping the whole response.
     */
    private void handleComplaintsResponse(String response) {
        if (!response.isEmpty()) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                int status = jsonResponse.getInt("status");
                String msg = jsonResponse.getString("msg");
                if (status == 200) {
                    JSONArray complaintsArray = jsonResponse.getJSONArray("data");
                    List<OuterCompModel> outerCompModelList = new ArrayList<>();
                    if (complaintsArray.length() != 0) {
                        for (int i = 0; i < complaintsArray.length(); i++) {
                            JSONArray innerArray = complaintsArray.getJSONArray(i);

                            List<CompModel> compList = new ArrayList<>();
                            for (int j = 0; j < innerArray.length(); j++) {
                                JSONObject data = innerArray.getJSONObject(j);

                                CompModel compModel = new CompModel();
                                compModel.setLabel(data.getString("label"));
                                compModel.setKey(data.getString("value"));
                                compModel.setId(data.getString("id"));
                                compList.add(compModel);
                            }

                            OuterCompModel outerCompModel = new OuterCompModel(compList);
                            outerCompModelList.add(outerCompModel);
                        }
                        showComplaintList(outerCompModelList);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText(msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
                messageView.setText(getString(R.string.error));
            }
        }
    }

    private void handleComplaintsError(VolleyError error) {
        error.printStackTrace();
        progressBar.setVisibility(View.GONE);
        messageView.setText(getString(R.string.error));
    }

    /**
     * Shows the progress bar and drops the old adapter only when complaintModels holds entries,
     * then posts uid and car head number to the show endpoint.
     */
    public final void loadComplaints() {
        progressBar.setVisibility(View.VISIBLE);
        if (complaintModels.size() > 0 ) {
            complaintModels.clear();
            complaintsList.setAdapter(null);
        }

        Request<String> request = new StringRequest(Request.Method.POST, "https://backend.example/app/api/v1/complaints/show", this::handleComplaintsResponse, this::handleComplaintsError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("car_head_number", carHeadNumber);
                params.put("uid", AppUtils.getUid(context));
                return params;
            }
        };
        // Both load requests share this tag, so cancelling it would stop both.
        request.setTag("complaintTag");
        // Volley defaults: 2500 ms timeout, one retry and multiplier 1, so the retry waits 5000
        // ms.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(context).getRequestQueue().add(request);
    }

    /**
     * Called on the encoding thread. JPEG at quality 50 keeps the payload smaller, and
     * Base64.DEFAULT wraps the output with line breaks, which go out inside comp_image.
     */
    public final String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Draws 20 uppercase letters with a new Random on each call and appends ".jpg", giving a
     * 24-character name; nothing checks names for uniqueness.
     */
    public static String generateImageName() {
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        char[] text = characters.toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 20; i++) {
            sb.append(text[random.nextInt(text.length)]);
        }
        return sb.toString() + ".jpg";
    }

    /**
     * Runs on the thread started in onImagePicked; the single volatile write publishes the
     * finished string to the main thread.
     */
    private void storeImageData(Bitmap bitmap){
        imageData = bitmapToBase64(bitmap);
    }

    private void openImagePicker(View view) {
        // The MIME filter limits the picker to images; the result arrives in onImagePicked.
        imagePickerLauncher.launch("image/*");
    }

    /**
     * Resets the spinner data: the old adapter is detached before the list is cleared, and the
     * placeholder with doc number "0" is added again. handleDocumentsResponse then appends the
     * server entries. This method does not touch the progress bar.
     */
    public final void loadDocuments(){
        if (documentModels.size() > 0){
            documentModels.clear();
            docSpinner.setAdapter(null);
        }
        DocumetnModel model = new DocumetnModel() ;
        model.setDoc_number("0");
        model.setValue("يرجى الاختيار");
        documentModels.add(model);

        Request<String> request = new StringRequest(Request.Method.POST, "https://backend.example/portal/api/my-docs/getall", this::handleDocumentsResponse, this::handleDocumentsError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("car_head_number", carHeadNumber);
                params.put("uid", AppUtils.getUid(context));
                Log.d("RTYUI",params.toString());
                return params;
            }
        };
        request.setTag("complaintTag");
        request.setRetryPolicy(new DefaultRetryPolicy(2500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(context).getRequestQueue().add(request);
    }

    // Accessors used by DocumentAdapter and DocumentSelectionListener
    public static Context getHostContext(DriverComplaints complaints) {
        return complaints.context;
    }

    /**
     * Writes the field that validation and submission read, and returns the same value unchanged.
     */
    public static String setDocNumber(DriverComplaints complaints, String docNumber) {
        complaints.docNumber = docNumber;
        return docNumber;
    }

    /**
     * Returns the live list rather than a copy, so the adapter sees every later change to it.
     */
    public static List<DocumetnModel> getDocumentModels(DriverComplaints complaints) {
        return complaints.documentModels;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
}
