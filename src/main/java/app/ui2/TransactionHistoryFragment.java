/*
 * Fetches the user's transaction history once when the view is created and shows it in a list or
 * as a message. requestHistory sends a POST request, and parseHistory passes a non-empty body to
 * the DataPresenter, which calls back onDataLoaded or onError on this fragment. onAttach must
 * supply the context before onViewCreated sets up the views and starts the request. There is no
 * refresh, so the history is fetched again only when the view is recreated.
 */
package app.ui2;

import util.AppUtils;
import utils.DataPresenter;
import utils.DataView;
import util.RequestManager;
import logging.ErrorLogger;
import app.ui.HistoryAdapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.HistoryItem;
import com.telrario.gltrc_role.model.TransactionHistoryModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionHistoryFragment extends Fragment implements DataView<TransactionHistoryModel> {

    private ProgressBar progressBar;
    private TextView messageView;
    /**
     * Set in onAttach; request parameters, the queue lookup and the layout manager all depend on
     * it.
     */
    private Context context;
    /**
     * Created in onViewCreated with this fragment as its view, so parsed results arrive through
     * onDataLoaded and onError.
     */
    private DataPresenter<TransactionHistoryModel> responseLoader;
    private RecyclerView recyclerView;

    private final String tag = "TRANSACTION_HISTORY";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transaction_history, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Uses the same tag that requestHistory passes to request.setTag, so the two must stay equal.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the presenter and cancelling tagged requests stop a late reply from touching a
        // fragment being destroyed.
        responseLoader.detach();
        RequestManager.getInstance(context).cancelAll(tag);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        responseLoader = new DataPresenter<>(this);
        progressBar = view.findViewById(R.id.progressHistory);
        messageView = view.findViewById(R.id.history_message);
        recyclerView = view.findViewById(R.id.transaction_history_recycler);
        // The layout manager is set once here; showHistory only swaps in adapters.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // Runs last, after the views exist, because every callback writes to progressBar or
        // messageView.
        requestHistory();

    }

    private void requestHistory() {
        String url = "https://queue.example/api/app/queue-config/notify/history";
        Request<String> request = new StringRequest(Request.Method.POST, url, this::parseHistory, this::onHistoryError) {
            // POST form parameters identifying the user
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only custom_token and uid are sent, with no token, version or mobile type.
                params.put("custom_token", AppUtils.getCustomToken(context));
                params.put("uid", AppUtils.getUid(context));
                return params;
            }
        };

        request.setTag(tag);
        // A 6000 ms timeout and one retry; with backoff 1.0 the retry's timeout grows to 12000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0f));
        // The queue is looked up from the singleton on each call rather than stored in a field.
        RequestManager.getInstance(context).getRequestQueue().add(request);
    }

    /**
     * An empty or null body is never handed to the presenter; only a non-empty body reaches
     * onDataLoaded or onError.
     */
    private void parseHistory(String jsonString) {
        if (jsonString != null && !jsonString.isEmpty()) {
            responseLoader.parse(jsonString, TransactionHistoryModel.class);
        } else {
            // An empty reply is treated as "no data", with a fixed message rather than the generic
            // error.
            showMessage("لا يوجد بيانات");
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Network failures show the generic error but, unlike onError, are not sent to ErrorLogger.
     */
    private void onHistoryError(VolleyError error) {
        error.printStackTrace();
        showMessage(getString(R.string.error));
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        showMessage(getString(R.string.error));
        progressBar.setVisibility(View.GONE);
        // Logs with the request tag as the source name along with the user's uid.
        ErrorLogger.log(tag, e, AppUtils.getUid(context));
    }

    @Override
    public void onDataLoaded(TransactionHistoryModel result) {
        // Status is compared as an int; any other value shows the server's msg and leaves the list
        // empty.
        if (result.getStatus() == 200) {
            showHistory(result.getData());
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(result.getMsg());
        }
        progressBar.setVisibility(View.GONE);
    }

    private void showHistory(List<HistoryItem> items) {
        // Each successful load gets a new adapter built from the returned items.
        HistoryAdapter adapter = new HistoryAdapter(items);
        recyclerView.setAdapter(adapter);
    }

    private void showMessage(String message) {
        // Nothing in this class hides the message view again once it has been shown.
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }
}
