/*
 * Lets the user pick a year and month and lists that month's documents from a POST to the
 * documents endpoint. The year spinner lists years newest first, and picking the first entry, the
 * current year, limits the month spinner to months up to now; other years offer all twelve.
 * onViewCreated loads the current selection at once, and the search button reloads with the chosen
 * pair. A non-empty reply goes to the DataPresenter built with this fragment as its DataView, and
 * onDataLoaded or onError then update the list, the message and the progress bar.
 */
package com.telrario.gltrc_role.fragment;

import android.content.Context;
import android.os.Bundle;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.DocumentAdapter;

import util.AppUtils;
import utils.DataPresenter;
import utils.DataView;
import util.RequestManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.DocItemModel;
import com.telrario.gltrc_role.model.DocumentsQueryModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.ErrorLogger;

/**
 * Fragment that displays documents for a selected year and month.
 */
public class DocumentsQueryFragment extends Fragment implements DataView<DocumentsQueryModel> {

    /**
     * Request tag, used both when enqueuing and in onDestroy's cancelAll.
     */
    public final String screenKey = "documents";
    /**
     * Month list offered for past years, zero-padded to two digits in the same form
     * buildMonthOptions produces.
     */
    public final String[] allMonths = new String[]{
            "01", "02", "03", "04", "05", "06",
            "07", "08", "09", "10", "11", "12"};

    public Context context;
    public DataPresenter<DocumentsQueryModel> documentsLoader;
    public DocumentAdapter adapter;
    /**
     * Replaced by the reply's list in onDataLoaded, so clearing it in onSearchClicked clears the
     * list the current adapter shows.
     */
    public List<DocItemModel> documentItems = new ArrayList<>();

    public RecyclerView documentsRecycler;
    public Spinner yearSpinner;
    public Spinner monthSpinner;
    public TextView noDataView;
    public ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_documents_query, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created before the first load, since loadDocuments passes its reply to this presenter.
        documentsLoader = new DataPresenter<>(this);
        documentsRecycler = view.findViewById(R.id.documentsRecycler);
        yearSpinner = view.findViewById(R.id.spinnerYearDocuments);
        monthSpinner = view.findViewById(R.id.spinnerMonthDocument);
        noDataView = view.findViewById(R.id.no_data);
        documentsRecycler.setLayoutManager(new LinearLayoutManager(context));

        Button searchButton = view.findViewById(R.id.searchDocumentsBtn);
        progressBar = view.findViewById(R.id.progressBarDocuments);

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(context,
                R.layout.support_simple_spinner_dropdown_item,
                buildYearOptions());
        yearSpinner.setAdapter(yearAdapter);

        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(context,
                R.layout.support_simple_spinner_dropdown_item,
                buildMonthOptions());
        monthSpinner.setAdapter(monthAdapter);

        // Each new month adapter set here starts the month spinner over at its first entry.
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ArrayAdapter<String> monthAdapter;
                // Position 0 is the current year, so only months up to the current one are
                // offered.
                if (position == 0) {
                    monthAdapter = new ArrayAdapter<>(context,
                            R.layout.support_simple_spinner_dropdown_item,
                            buildMonthOptions());
                } else {
                    monthAdapter = new ArrayAdapter<>(context,
                            R.layout.support_simple_spinner_dropdown_item,
                            allMonths);
                }
                monthSpinner.setAdapter(monthAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        searchButton.setOnClickListener(this::onSearchClicked);
        // Loads the first entries, the current year and month, without waiting for a search tap.
        loadDocuments(yearSpinner.getSelectedItem().toString().trim(),
                monthSpinner.getSelectedItem().toString().trim());
    }

    /**
     * Counts down from the current year, one entry for each year after 2017. An end year three
     * past 2017 gives three entries, from that year down to 2018; 2017 itself is not listed.
     */
    public final String[] buildYearOptions() {
        Calendar calendar = Calendar.getInstance();
        int startYear = 2017;
        int endYear = calendar.get(Calendar.YEAR);
        String[] years = new String[endYear - startYear];
        for (int i = 0; i < years.length; i++) {
            years[i] = String.valueOf(endYear - i);
        }
        return years;
    }

    /**
     * Lists months from the current one down to 01, zero-padded below 10; in month 3 this gives
     * 03, 02, 01. Calendar.MONTH is zero-based, hence the +1.
     */
    public final String[] buildMonthOptions() {
        Calendar calendar = Calendar.getInstance();
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        String[] months = new String[currentMonth];
        for (int i = 0; i < months.length; i++) {
            if (currentMonth - i < 10) {
                months[i] = "0" + (currentMonth - i);
            } else {
                months[i] = String.valueOf(currentMonth - i);
            }
        }
        return months;
    }

    /**
     * Requests the documents of the given year and month.
     */
    public final void loadDocuments(final String year, final String month) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://transport.example/portal/loadpermissionqueuewebservices/app/documents-data",
                response -> onDocumentsResponse(response),
                error -> onDocumentsError(error)) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("year", year);
                params.put("month", month);
                params.put("version_code", String.valueOf(62));
                params.put("custom_token", AppUtils.getCustomToken(context));
                return params;
            }
        };
        stringRequest.setTag(screenKey);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(6000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(context).getRequestQueue().add(stringRequest);
    }

    private void onSearchClicked(View view) {
        // Empties the shown list before the new request so old documents do not stay on screen
        // while it loads; the message view stays hidden until a reply brings a message.
        if (documentItems.size() > 0) {
            documentItems.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        progressBar.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        loadDocuments(yearSpinner.getSelectedItem().toString().trim(),
                monthSpinner.getSelectedItem().toString().trim());
    }

    private void onDocumentsResponse(String response) {
        // A body of the literal text null is treated like an empty one: the progress bar is hidden
        // and a toast shows, and the presenter is never reached.
        if (response != null && !response.isEmpty() && !response.equals("null")) {
            documentsLoader.parse(response, DocumentsQueryModel.class);
        } else {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(context, "حدث خطأ", Toast.LENGTH_LONG).show();
        }
    }

    private void onDocumentsError(VolleyError error) {
        error.printStackTrace();
        progressBar.setVisibility(View.GONE);
        Toast.makeText(context, "خطأ في الشبكة", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        documentsLoader.detach();
        RequestManager.getInstance(context).cancelAll(screenKey);
    }

    @Override
    public void onDataLoaded(DocumentsQueryModel data) {
        if (data.getStatus() == 200) {
            documentItems = data.getData();
            adapter = new DocumentAdapter(documentItems);
            documentsRecycler.setAdapter(adapter);
        } else {
            noDataView.setText(data.getMsg());
            noDataView.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onError(Exception e) {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(context, "خطأ في الشبكة", Toast.LENGTH_LONG).show();
        ErrorLogger.log("DocumentsQueryFragment", e, AppUtils.getUid(context));
    }
}
