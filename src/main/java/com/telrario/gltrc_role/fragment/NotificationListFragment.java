/*
 * Loads one type of notification list for the signed-in user and shows it in a RecyclerView. Once
 * the view exists, a Volley POST is queued, tagged with the page's type and carrying the stored
 * uid, custom token and that type. Its reply goes through DataPresenter, which parses it into
 * NotificationsModel and calls onDataLoaded or onError back on the main thread. A good reply fills
 * the list and anything else shows a message in the placeholder. onDestroy detaches the presenter
 * and cancels requests by tag, so a late reply reaches no view.
 */
package com.telrario.gltrc_role.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.telrario.gltrc_role.DetailNotificationActivity;
import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.model.FieldTicketAttached;
import com.telrario.gltrc_role.model.NotificationData;
import com.telrario.gltrc_role.model.NotificationsModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.NotificationAdapter;
import util.AppUtils;
import util.RequestManager;
import utils.DataPresenter;
import utils.DataView;

/**
 * A page of NotificationHostActivity: the notifications ("notify") or circulars ("alert") of the
 * signed-in user. Tapping one opens its details.
 */
public class NotificationListFragment extends Fragment implements DataView<NotificationsModel> {
    public Context context;
    public String type;
    public DataPresenter<NotificationsModel> presenter;
    public ProgressBar progressBar;
    public TextView placeholderView;
    public RecyclerView recyclerView;
    /**
     * Lets a tap position from NotificationAdapter be mapped back to its item; null until a good
     * reply arrives.
     */
    public List<NotificationData> notifications;

    /**
     * The type is kept in the arguments bundle rather than a field, so a fragment the system
     * recreates still knows its type.
     */
    public static NotificationListFragment newInstance(String type) {
        NotificationListFragment fragment = new NotificationListFragment();
        Bundle arguments = new Bundle();
        arguments.putString("type", type);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Used by the request, the preference reads and the detail intent; it is set before
        // onViewCreated runs.
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_driver_inquiry, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle state) {
        super.onViewCreated(view, state);
        type = requireArguments().getString("type");
        presenter = new DataPresenter<>(this);
        progressBar = view.findViewById(R.id.progressBarInquiry);
        placeholderView = view.findViewById(R.id.place_holder);
        recyclerView = view.findViewById(R.id.recyclerInquiry);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The request goes out only after every view is found, because each reply path touches
        // progressBar, placeholderView or recyclerView.
        requestNotifications();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching drops any reply already posted to the main thread. Cancelling by the type tag
        // stops requests still in flight, which then deliver nothing.
        presenter.detach();
        RequestManager.getInstance(context).cancelAll(type);
    }

    public final void requestNotifications() {
        // Volley calls getParams when it builds the body, so the preferences are read at send
        // time. With no stored session, uid and token are sent as empty strings.
        StringRequest request = new StringRequest(Request.Method.POST, "https://backend.example/portal/app/notifications",
                json -> presenter.parse(json, NotificationsModel.class),
                error -> showMessage("خطأ في الشبكة")) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("custom_token", AppUtils.getCustomToken(context));
                params.put("type", type);
                return params;
            }
        };
        // The type tag is what lets onDestroy cancel this page's request.
        request.setTag(type);
        RequestManager.getInstance(context).getRequestQueue().add(request);
    }

    @Override
    public void onDataLoaded(NotificationsModel model) {
        // A reply needs status 200 and a non-empty list. An empty list, a missing status or any
        // other status shows the server's msg, or a fixed no-data text when msg is null. The null
        // check comes first so that unboxing a missing status cannot throw.
        if (model.getStatus() != null && model.getStatus() == 200 && model.getData() != null && !model.getData().isEmpty()) {
            notifications = model.getData();
            recyclerView.setAdapter(new NotificationAdapter(notifications, this::openDetails));
            // Only the spinner is hidden here; the placeholder is left as it is.
            progressBar.setVisibility(View.GONE);
        } else {
            showMessage(model.getMsg() != null ? model.getMsg() : "لا يوجد بيانات");
        }
    }

    @Override
    public void onError(Exception e) {
        // Every parse failure, including an empty reply, shows the same fixed text; the exception
        // is not shown.
        showMessage("حدث خطأ");
    }

    /**
     * Shared by network errors, parse errors and unusable replies: it hides the spinner and shows
     * the text in the placeholder, leaving any list already set in place.
     */
    private void showMessage(String message) {
        progressBar.setVisibility(View.GONE);
        placeholderView.setVisibility(View.VISIBLE);
        placeholderView.setText(message);
    }

    /**
     * Copies the tapped item's fields into extras for DetailNotificationActivity; isAlert is true
     * only on the "alert" page.
     */
    private void openDetails(int position) {
        NotificationData notification = notifications.get(position);
        Intent intent = new Intent(context, DetailNotificationActivity.class);
        intent.putExtra("title", notification.getTitle());
        intent.putExtra("time", notification.getDate());
        intent.putExtra("body", notification.getBody());
        intent.putExtra("isAlert", "alert".equals(type));
        intent.putExtra("image", notification.getImage());
        List<FieldTicketAttached> attachments = notification.getFieldTicketAttached();
        // Only the first attachment entry is passed on, split into its two parts; with no
        // attachments both extras are left out.
        if (attachments != null && !attachments.isEmpty()) {
            intent.putExtra("attachment_1", attachments.get(0).getFirst());
            intent.putExtra("attachment_2", attachments.get(0).getSecond());
        }
        startActivity(intent);
    }
}
