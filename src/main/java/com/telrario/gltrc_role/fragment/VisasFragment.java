/*
 * Lets the user see their saved visas and submit a new one with a start date, an expiry date, a
 * nationality and a photo. onViewCreated binds the views, then requests both the nationality list
 * and the visa list. A DataPresenter parses the visa reply and calls back onDataLoaded or onError.
 * The spinner, the two date pickers and the image picker fill the shared form fields. A valid save
 * sends those fields through submitVisa, and its reply reloads the list through loadVisas.
 */
package com.telrario.gltrc_role.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.VisaAdapter;

import util.AppUtils;
import utils.DataPresenter;
import utils.DataView;
import util.RequestManager;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.VisaImageActivity;
import com.telrario.gltrc_role.model.Nationality;
import com.telrario.gltrc_role.model.VisaItemModel;
import com.telrario.gltrc_role.model.VisaModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import logging.ErrorLogger;
import androidx.activity.result.contract.ActivityResultContracts;
import com.bumptech.glide.Glide;

public class VisasFragment extends Fragment implements View.OnClickListener, DataView<VisaModel> {
    //Variables -----------------------------------------------------------------------------------
    public DataPresenter<VisaModel> dataPresenter;
    public RecyclerView visasRecycler;
    public RequestQueue requestQueue;
    public TextView startDateView, expireDateView, noVisaText;
    public Spinner nationalitySpinner;
    public TextView saveButton;
    /**
     * Both start empty and are sent as they are if never set; imageName is set as soon as an image
     * is picked, before its Base64 text is ready.
     */
    public String imageName = "", nationalityId = "";
    /**
     * Written as year-month-day without zero padding, so month 3 and day 5 end in -3-5.
     */
    public String visaStartDate, visaEndDate;
    /**
     * volatile because the thread started in onImagePicked writes it, while the main thread and
     * the request's getParams read it.
     */
    public volatile String imageBase64 = "";
    public Context context;
    public ProgressBar saveProgressBar, loadingBar;
    public final String visaTag = "VISA";
    public final String nationalityTag = "VisaNational";
    /**
     * Backing list of the visa adapter: a header item at index 0, then the visas, with the last
     * one flagged as footer.
     */
    public final List<VisaItemModel> visaItems = new ArrayList<>();

    /**
     * Registered in a field initializer, before the fragment is created, as the Activity Result
     * API requires; the picked Uri, or null when the user backs out, goes to onImagePicked.
     */
    public final ActivityResultLauncher<String> imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);
    /**
     * Replaced in onViewCreated by the list that loadNationalities returns, which its network
     * callback fills later.
     */
    public List<Nationality> nationalities = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    /**
     * DatePicker months are 0-based, so month is raised by one for the text; picking month index 2
     * on day 5 writes year-3-5 to the label and to the chosen date field.
     */
    private void setDate(TextView textView, String type, DatePicker datePicker, int year, int month, int dayOfMonth) {
        month = month + 1;
        textView.setText(year + "-" + month + "-" + dayOfMonth);
        // Back to 0-based for GregorianCalendar; the result is local midnight of the chosen day in
        // epoch seconds, and it is only logged.
        long dateX = new GregorianCalendar(year, month - 1, dayOfMonth).getTimeInMillis() / 1000;
        Log.i("dateX", String.valueOf(dateX));
        // "0" comes from the start date picker, "1" from the expiry date picker
        if (type.equals("0")) {
            visaStartDate = year + "-" + month + "-" + dayOfMonth;
        } else {
            visaEndDate = year + "-" + month + "-" + dayOfMonth;
        }
    }

    /**
     * Fills the list passed in, which is the same list that nationalities refers to, and then puts
     * the spinner adapter on it. The response must be a JSON array of objects that have key and
     * value strings. If a parse error stops it midway, the items added so far stay in the list,
     * but no adapter is set.
     */
    private void populateNationalities(List<Nationality> nationalities, String response) {
        if (response != null && !response.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Nationality nationality = new Nationality();
                    nationality.setKey(jsonObject.getString("key"));
                    nationality.setValue(jsonObject.getString("value"));
                    nationalities.add(nationality);
                }
                // ArrayAdapter shows each Nationality through its toString.
                ArrayAdapter<Nationality> nationalityArrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_visa, nationalities);
                nationalityArrayAdapter.setDropDownViewResource(R.layout.spinner_visa);
                nationalitySpinner.setAdapter(nationalityArrayAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context, "حصل خطأ", Toast.LENGTH_LONG).show();
        }
    }

    private void onSaveError(VolleyError error) {
        error.printStackTrace();
        Toast.makeText(context, "خطأ في الشبكة", Toast.LENGTH_LONG).show();
        saveButton.setVisibility(View.VISIBLE);
        saveProgressBar.setVisibility(View.GONE);
    }

    /**
     * Only msg is shown, whatever the status. The save controls are restored and the list is
     * reloaded in every case, including a parse failure or an empty reply.
     */
    private void onSaveResponse(String response) {
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject object = new JSONObject(response);
                object.getString("status");
                String msg = object.getString("msg");
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context, "حدث خطأ", Toast.LENGTH_LONG).show();
        }
        saveButton.setVisibility(View.VISIBLE);
        saveProgressBar.setVisibility(View.GONE);
        loadVisas();
    }

    /**
     * A null Uri means nothing was picked, and the form is left as it was. API 28 and later decode
     * with ImageDecoder; older versions use MediaStore's getBitmap.
     */
    private void onImagePicked(Uri uri) {
        if (uri != null) {
            Bitmap bitmap;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), uri);
                    bitmap = ImageDecoder.decodeBitmap(source);
                } else {
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                }
                // Encoding runs off the main thread, so imageBase64 is empty until it finishes.
                // The new name is set at once.
                imageBase64 = "";
                new Thread(() -> storeImage(bitmap)).start();
                // Each pick makes a fresh 20-letter name, even if the same image is chosen again.
                imageName = randomImageName();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void onVisasError(VolleyError error) {
        error.printStackTrace();
        loadingBar.setVisibility(View.GONE);
        Toast.makeText(context, "خطأ في الشبكة", Toast.LENGTH_LONG).show();
    }

    private void onVisasLoaded(String response) {
        if (response != null && !response.isEmpty()) {
            // The presenter reports back through onDataLoaded or onError. The loading bar is
            // hidden there.
            dataPresenter.parse(response, VisaModel.class);
        } else {
            loadingBar.setVisibility(View.GONE);
            Toast.makeText(context, "حصل خطأ", Toast.LENGTH_LONG).show();
        }
    }

    private void onNationalitiesError(VolleyError error) {
        Toast.makeText(context, "حصل خطأ", Toast.LENGTH_LONG).show();
        error.printStackTrace();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visas, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The queue must exist before loadNationalities and loadVisas below add their requests.
        requestQueue = RequestManager.getInstance(context).getRequestQueue();
        dataPresenter = new DataPresenter<>(this);
        visasRecycler = view.findViewById(R.id.visasRecycler);
        visasRecycler.setLayoutManager(new LinearLayoutManager(context));
        startDateView = view.findViewById(R.id.startDateVisas);
        expireDateView = view.findViewById(R.id.expireDateVisas);
        nationalitySpinner = view.findViewById(R.id.spinnerNationalityVisa);
        saveButton = view.findViewById(R.id.saveVisaBtn);
        TextView importImage = view.findViewById(R.id.importImageVisa);
        saveProgressBar = view.findViewById(R.id.barVisa);
        noVisaText = view.findViewById(R.id.no_visa);
        loadingBar = view.findViewById(R.id.visas_progress_bar);

        saveButton.setOnClickListener(this);
        importImage.setOnClickListener(this);


        // The list returned here is still empty and is filled when the reply arrives. Keeping this
        // same reference lets the selection listener index the list that the adapter wraps.
        nationalities = loadNationalities();
        startDateView.setOnClickListener(this);
        expireDateView.setOnClickListener(this);
        nationalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position matches the list because the adapter wraps this same list.
                nationalityId = nationalities.get(position).getKey();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Toast.makeText(context, "الرجاء اختيار حقل", Toast.LENGTH_LONG).show();
            }
        });

        loadVisas();
    }

    /**
     * The picker opens on today's date, and the chosen date goes to setDate with the type code
     * that picks which field to set.
     */
    public final void showDatePicker(TextView textView, String type) {
        final Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePicker = new DatePickerDialog(context, R.style.DatePickerDialogTheme, (datePicker1, i, j, k) -> setDate(textView, type, datePicker1, i, j, k), year, month, day);
        datePicker.show();
    }

    public final List<Nationality> loadNationalities() {
        List<Nationality> nationalities = new ArrayList<>();
        // The tag lets onDestroy cancel this request.
        final Request<String> getDataRequest = new StringRequest(Request.Method.GET, "https://service.example/portal/nationality/get-data", s -> populateNationalities(nationalities, s), this::onNationalitiesError);
        getDataRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0f));
        getDataRequest.setTag(nationalityTag);
        requestQueue.add(getDataRequest);
        return nationalities;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // On a valid form the save button is swapped for the progress bar until onSaveResponse,
        // onSaveError or onError swaps them back.
        if (id == R.id.saveVisaBtn) {
            boolean valid = validateForm();
            if (valid) {
                saveButton.setVisibility(View.GONE);
                saveProgressBar.setVisibility(View.VISIBLE);
                submitVisa();
            }
        } else if (id == R.id.importImageVisa) {
            imagePicker.launch("image/*");
        } else if (id == R.id.startDateVisas) {
            showDatePicker(startDateView, "0");
        } else if (id == R.id.expireDateVisas) {
            showDatePicker(expireDateView, "1");
        }
    }

    /**
     * getParams runs when Volley builds the request body, so the form fields are read at that
     * moment rather than when this method is called.
     */
    public final void submitVisa() {
        final Request<String> submitVisaRequest = new StringRequest(Request.Method.POST, "https://service.example/portal/driver-visa", this::onSaveResponse, this::onSaveError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("custom_token", AppUtils.getCustomToken(context));
                params.put("uid", AppUtils.getUid(context));
                params.put("nationality_id", nationalityId);
                params.put("visa_start_date", visaStartDate);
                params.put("visa_end_date", visaEndDate);
                params.put("visa_image_name", imageName);
                params.put("visa_image", imageBase64);
                return params;
            }
        };
        submitVisaRequest.setTag("TAG_SEND");
        submitVisaRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0f));
        requestQueue.add(submitVisaRequest);
    }

    public final void loadVisas() {
        // Cleared before reloading so onDataLoaded's addAll does not stack a second copy with a
        // second header. The adapter on that list goes with it, as it is not told.
        if (visaItems.size() > 0) {
            visaItems.clear();
            visasRecycler.setAdapter(null);
        }
        // The reply goes to onVisasLoaded, which passes any non-empty text to the presenter.
        final Request<String> loadVisasRequest = new StringRequest(Request.Method.POST, "https://service.example/portal/driver-visa/get-data", this::onVisasLoaded, this::onVisasError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("custom_token", AppUtils.getCustomToken(context));
                params.put("uid", AppUtils.getUid(context));
                return params;
            }
        };
        loadVisasRequest.setTag(visaTag);
        loadVisasRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0f));
        requestQueue.add(loadVisasRequest);
    }

    private void storeImage(Bitmap bitmap) {
        imageBase64 = encodeImage(bitmap);
    }

    public final String encodeImage(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 50; Base64.DEFAULT breaks the output into lines of 76 characters.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] byteArray = baos.toByteArray();
        return android.util.Base64.encodeToString(byteArray, android.util.Base64.DEFAULT);
    }

    /**
     * Each of the 20 characters is one of the 26 upper-case letters, so a name is 24 characters
     * long with the .jpg suffix.
     */
    public static String randomImageName() {
        String CHAR_LIST = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int RANDOM_STRING_LENGTH = 20;
        StringBuilder randomStringBuilder = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < RANDOM_STRING_LENGTH; i++) {
            randomStringBuilder.append(CHAR_LIST.charAt(random.nextInt(CHAR_LIST.length())));
        }
        return randomStringBuilder.append(".jpg").toString();
    }

    public final void showVisas(List<VisaItemModel> visaItems) {
        // A tap on a row passes that row's adapter position to openVisaImage.
        VisaAdapter visaAdapter = new VisaAdapter(visaItems, this::openVisaImage);
        // Static and shared by all adapters. It is set to the list size including the header and
        // reset to 0 in onDestroy.
        VisaAdapter.viewTypeOffset = this.visaItems.size();
        visasRecycler.setAdapter(visaAdapter);
    }

    /**
     * The position indexes visaItems directly, header included, so it lines up only while the
     * adapter shows this same list.
     */
    private void openVisaImage(int adapterPosition) {
        String visaImage = visaItems.get(adapterPosition).getImageUrl();
        openImage(visaImage);
    }

    /**
     * Runs every check and collects all the failures into one toast instead of stopping at the
     * first. A date counts as chosen once setDate has replaced the preset label text. The spinner
     * must not be on position 0. The image must already be encoded, so a save tapped while
     * encoding is still running fails this check.
     */
    public final boolean validateForm() {
        boolean success = true;
        String errorMsg = "";
        String startDate = startDateView.getText().toString().trim();
        if (startDate.equals("تاريخ البدء")) {
            errorMsg += "الرجاء إختيار تاريخ البدء\n";
            success = false;
        }
        String expireDate = expireDateView.getText().toString().trim();
        if (expireDate.equals("تاريخ الإنتهاء")) {
            errorMsg += "الرجاء إختيار تاريخ الإنتهاء\n";
            success = false;
        }
        if (nationalitySpinner.getSelectedItemPosition() == 0) {
            errorMsg += "الرجاء اختيار الدولة\n";
            success = false;
        }
        if (imageBase64.isEmpty()) {
            errorMsg += "الرجاء تحميل صورة التاشيرة";
            success = false;
        }
        if (!errorMsg.trim().isEmpty()) {
            Toast.makeText(context, errorMsg.trim(), Toast.LENGTH_LONG).show();
        }
        return success;
    }

    @Override
    public void onDataLoaded(VisaModel visaModel) {
        // A status of 1 means success. The header goes in at index 0 after the visas are added,
        // and the footer flag goes on the last item. With an empty visa list the only item is the
        // header, so it is also marked as footer.
        if (visaModel.getStatus() == 1) {
            visaItems.addAll(visaModel.getVisas());
            VisaItemModel itemModel = new VisaItemModel();
            itemModel.setHeader(true);
            visaItems.add(0, itemModel);
            visaItems.get(visaItems.size() - 1).setFooter(true);

            noVisaText.setVisibility(View.GONE);
            showVisas(visaItems);
        } else {
            // Otherwise the server's message takes the list's place.
            noVisaText.setVisibility(View.VISIBLE);
            noVisaText.setText(visaModel.getMessage());
        }
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onError(Exception error) {
        // Also resets the save controls and hides the loading bar. The error is logged with the
        // uid.
        Toast.makeText(context, "خطأ في الشبكة", Toast.LENGTH_LONG).show();
        loadingBar.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        saveProgressBar.setVisibility(View.GONE);
        error.printStackTrace();
        ErrorLogger.log(visaTag, error, AppUtils.getUid(context));
    }

    public final void openImage(String imageUrl) {
        // The URL travels as the image_url extra, and the activity is started from the attached
        // context.
        Intent intent = new Intent(context, VisaImageActivity.class);
        intent.putExtra("image_url", imageUrl);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The visa, nationality and save requests are cancelled here. The static offset is reset so
        // the next adapter starts from 0.
        RequestManager.getInstance(context).cancelAll(visaTag);
        RequestManager.getInstance(context).cancelAll("TAG_SEND");
        RequestManager.getInstance(context).cancelAll(nationalityTag);
        dataPresenter.detach();
        // Clears Glide's in-memory cache, a call that has to run on the main thread, as onDestroy
        // does.
        Glide.get(context).clearMemory();
        VisaAdapter.viewTypeOffset = 0;
    }
}
