/*
 * Loads the user's role entries with a POST request, shows them in a list, and lets the user
 * either postpone an entry to a chosen date or accept it, then sends a confirm request and reloads
 * on success. Loading runs through loadRoles, then onLoadResponse, then the DataPresenter, which
 * calls back onDataLoaded or onError, and finally showRoleList. The adapter callbacks write
 * confirmAction, pid, nid and postponedDate, and sendConfirmRequest reads those shared fields when
 * Volley builds the request body. onAttach must supply the context, and onViewCreated must set up
 * the queue and views, before onResume triggers the first load.
 */
package app.ui2;

import util.AppUtils;
import utils.DataPresenter;
import utils.DataView;
import util.RequestManager;
import logging.ErrorLogger;
import app.ui.RoleItemAdapter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.RoleItemModel;
import com.telrario.gltrc_role.model.RoleModel;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the DataView for its own presenter, so parsed load results come back through
 * onDataLoaded and onError on this instance.
 */
public class RoleOrderFragment  extends Fragment implements DataView<RoleModel> {

    /**
     * pid and nid hold the entry last acted on. The request's getParams() reads them when it runs, not
     * when the dialog opened.
     */
    public String pid;
    public String nid;
    /**
     * Taken from the RequestManager singleton in onViewCreated; both load and confirm requests are
     * added to it.
     */
    public RequestQueue requestQueue;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * Built with this fragment as its view; parse() results return through the DataView callbacks
     * below.
     */
    private DataPresenter<RoleModel> responseLoader;
    /**
     * Written only by onDateSelected as year-month-day without zero padding, and sent only when
     * confirmAction is "2".
     */
    private String postponedDate = "";
    // "2" = postpone, "3" = load
    private String confirmAction = "0";
    /**
     * Read once in onViewCreated; both request bodies read this field when getParams runs.
     */
    private String token = "";
    private TextView messageView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * onDestroy cancels requests with this tag only; confirm requests carry "Confirm_Role"
     * instead, so they are not cancelled there.
     */
    private final String tag = "LOAD_ROLE";

    /**
     * Set in onAttach and used for requests, dialogs, toasts and the AppUtils lookups.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_role_order, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroy() {
        // Detaches the presenter and cancels queued load requests before the fragment is torn
        // down.
        responseLoader.detach();
        RequestManager.getInstance(context).cancelAll(tag);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the list is fetched again whenever the user returns to this
        // screen.
        loadRoles();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Android runs onViewCreated before onResume, so the queue and views exist by the time
        // loadRoles first runs.
        requestQueue = RequestManager.getInstance(context).getRequestQueue();
        responseLoader = new DataPresenter<>(this);
        swipeRefresh = view.findViewById(R.id.swipe_to_refresh);
        progressBar = view.findViewById(R.id.load_confirm_progress);
        recyclerView = view.findViewById(R.id.role_recycler);
        messageView = view.findViewById(R.id.textRoleMessage);
        token = AppUtils.getToken(context);
        // A pull-to-refresh empties the list and then reloads it.
        swipeRefresh.setOnRefreshListener(this::clearAndReload);
    }

    @Override
    public void onError(Exception e) {
        // Reached when the presenter fails to parse a non-empty body; this path also logs the
        // error with the user's uid.
        e.printStackTrace();
        hideRefreshing();
        showMessage(getString(R.string.error));
        progressBar.setVisibility(View.GONE);
        ErrorLogger.log("RoleOrderFragment", e, AppUtils.getUid(context));
    }

    @Override
    public void onDataLoaded(RoleModel result) {
        hideRefreshing();
        // Status is compared as an int here, while onConfirmResponse compares the string "200". A
        // non-200 reply shows the server's msg and leaves the list untouched.
        if (result.getStatus() == 200) {
            messageView.setVisibility(View.GONE);
            showRoleList(result.getData());
        } else {
            showMessage(result.getMsg());
        }
        // Runs in both branches, so the progress bar shown by onDialogConfirmed is hidden once the
        // reload arrives.
        progressBar.setVisibility(View.GONE);
    }

    private void clearAndReload() {
        recyclerView.setAdapter(null);
        loadRoles();
    }

    private void loadRoles() {
        String url = "https://queue.example/api/app/queue-config/notify";

        Request<String> request = new StringRequest(Request.Method.POST, url, this::onLoadResponse, this::onLoadError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("custom_token", AppUtils.getCustomToken(context));
                // Version code 62 and mobile type "3" are fixed values sent with every request.
                params.put("version_code", String.valueOf(62));
                params.put("mobile_type", "3");
                params.put("token", token);
                return params;
            }
        };

        request.setTag(tag);
        // Gives a 6000 ms timeout and one retry; with backoff 1.0 Volley adds 6000 × 1.0, so the
        // retry waits 12000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0f));
        requestQueue.add(request);
    }

    private void onLoadResponse(String jsonString) {
        // An empty body never reaches the presenter; it shows the generic error directly.
        if (!jsonString.isEmpty()) {
            responseLoader.parse(jsonString, RoleModel.class);
        } else {
            hideRefreshing();
            showMessage(getString(R.string.error));
        }
    }

    /**
     * A network or HTTP failure shows the generic error; the progress bar is left as it was.
     */
    private void onLoadError(VolleyError err) {
        err.printStackTrace();
        hideRefreshing();
        showMessage(getString(R.string.error));
    }

    private void showRoleList(List<RoleItemModel> roles) {
        // Positions index into roles, the same list the adapter was built from.
        RoleItemAdapter adapter = new RoleItemAdapter(roles, new RoleItemAdapter.RoleActionListener() {
            @Override
            public void onDelay(int position) {
                // Set before the picker opens, so a later confirm sends "2" along with
                // postponed_date.
                confirmAction = "2";
                RoleItemModel item = roles.get(position);
                // These ids stay in the fields even if the user cancels, until the next action
                // overwrites them.
                pid = item.getPid();
                nid = item.getNid();
                String carHead = roles.get(position).getCarHeadNumber();
                showDatePicker(carHead);
            }

            @Override
            public void onAgree(int position) {
                // Accepting sends "3" and skips the date step; postponed_date is left out of the
                // request.
                confirmAction = "3";
                RoleItemModel item = roles.get(position);
                pid = item.getPid();
                nid = item.getNid();
                String carHead = item.getCarHeadNumber();
                // Builds the confirmation question with the vehicle head number inserted.
                String text = "هل ترغب بالتحميل على مركبة رقم " + carHead + " ؟";
                showConfirmDialog("تحميل", text, carHead);
            }
        });

        // A new layout manager and adapter are set on every successful load, replacing the
        // previous list.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shared by both flows. The positive button passes carNumber on to onDialogConfirmed, and the
     * negative button only dismisses the dialog, leaving the fields already set.
     */
    private void showConfirmDialog(String title, String message, String carNumber) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton("موافق", (DialogInterface di, int which) -> onDialogConfirmed(carNumber, di, which));
        dialog.setNegativeButton("إلغاء", null);
        dialog.create().show();
    }

    private void showDatePicker(String carNumber) {
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The picker opens on today's date; its listener receives a zero-based month, which
        // onDateSelected corrects.
        DatePickerDialog dialog = new DatePickerDialog(context, R.style.DatePickerDialogTheme, (DatePicker view, int y, int m, int d) -> onDateSelected(carNumber, view, y, m, d), year, month, day);
        DatePicker picker = dialog.getDatePicker();
        // Setting the minimum one second before now keeps today selectable while blocking earlier
        // days.
        picker.setMinDate(System.currentTimeMillis() - 1000);
        dialog.show();
    }

    private void onDialogConfirmed(String numberHead, DialogInterface dialog, int which) {
        // Clears the list and shows progress while the confirm request is pending;
        // onConfirmResponse or onConfirmError hides the progress bar again.
        recyclerView.setAdapter(null);
        progressBar.setVisibility(View.VISIBLE);
        sendConfirmRequest(numberHead);
    }

    private void onDateSelected(String numberHead, DatePicker picker, int year, int month, int day) {
        // Calendar months start at zero, so month index 0 and day 5 produce "...-1-5".
        postponedDate = year + "-" + (month + 1) + "-" + day;
        String message = "هل ترغب بالتأجيل الى تاريخ " + postponedDate + " على مركبة رقم " + numberHead + " ؟";
        // Postponing reaches sendConfirmRequest only after this second dialog is accepted.
        showConfirmDialog("تأجيل", message, numberHead);
    }

    /**
     * Every parameter is read from fields when getParams() runs, so the latest action, ids and date are
     * sent.
     */
    private void sendConfirmRequest(String carNumber) {

        String url = "https://queue.example/api/app/queue-config/notify/confirm";
        // A successful reply goes to onConfirmResponse, and a network or HTTP failure goes to
        // onConfirmError.
        Request<String> request = new StringRequest(Request.Method.POST, url, RoleOrderFragment.this::onConfirmResponse, this::onConfirmError) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("confirm", confirmAction);
                params.put("token", token);
                // The car number comes from the method argument captured by this closure, not from
                // a field.
                params.put("car_head_number", carNumber);
                params.put("mobile_type", "3");
                params.put("version_code", String.valueOf(62));
                params.put("custom_token", AppUtils.getCustomToken(context));
                params.put("nid", nid);
                params.put("pid", pid);
                if (confirmAction.equals("2")) {
                    params.put("postponed_date", postponedDate);
                }
                return params;
            }
        };

        // Uses its own tag, separate from load requests.
        request.setTag("Confirm_Role");
        request.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Status is compared as the string "200". A missing "status" or "msg" key throws JSONException
     * and shows the generic error, as an empty reply does.
     */
    private void onConfirmResponse(String jsonString) {
        if (jsonString != null && !jsonString.isEmpty()) {
            try {
                JSONObject object = new JSONObject(jsonString);
                String code = object.getString("status");
                String message = object.getString("msg");

                // Both branches toast the server's msg; only status "200" reloads the list, which
                // onDialogConfirmed had cleared.
                if (code.equals("200")) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    loadRoles();
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }

                progressBar.setVisibility(View.GONE);
            } catch (JSONException je) {
                je.printStackTrace();
                Toast.makeText(context, getString(R.string.error), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
        } else {
            Toast.makeText(context, getString(R.string.error), Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
        }
    }

    private void onConfirmError(VolleyError err) {
        err.printStackTrace();
        // A network failure toasts a fixed message; the list stays empty until the next load.
        Toast.makeText(context, "خطأ في الشبكة", Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
    }

    private void showMessage(String message) {
        // Once shown, the message view is hidden again only when onDataLoaded receives status 200.
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }

    private void hideRefreshing() {
        // Stops the swipe spinner only if it is running, so non-swipe loads are unaffected.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }
}
