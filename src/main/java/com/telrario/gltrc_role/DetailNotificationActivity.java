/*
 * Shows a notification's title, time and body from intent extras, then either a list of
 * attachments or a single image, depending on "isAlert". For alerts, addAttachment collects
 * attachment_1 and attachment_2, and the list is handed to AttachmentAdapter. Otherwise the
 * attachment views are hidden and the "image" URL is loaded with Glide. Without any extras, only
 * an error toast appears.
 */
package com.telrario.gltrc_role;

import app.ui.AttachmentAdapter;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class DetailNotificationActivity extends AppCompatActivity {

    /**
     * Holds zero to two entries, filled in onCreate before the adapter is created.
     */
    public final ArrayList<String> attachments = new ArrayList<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_notification);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("التفاصيل");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
           
        }
        TextView detailTitle, detailTime, detailBody;
        ImageView notificationImage;

        detailTitle = findViewById(R.id.detail_title);
        detailBody = findViewById(R.id.detail_body);
        detailTime = findViewById(R.id.detail_time);
        notificationImage = findViewById(R.id.notification_image);
        TextView attachmentHeader = findViewById(R.id.textViewAttachment);
        RecyclerView attachmentRecycle = findViewById(R.id.attachment_notify_recycler);
        attachmentRecycle.setLayoutManager(new LinearLayoutManager(this));

        if (getIntent().getExtras()!= null){
            Bundle b = getIntent().getExtras();

            String titleBundle = b.getString("title");
            String timeBundle = b.getString("time");
            String bodyBundle = b.getString("body");
            // getBoolean returns false when the key is missing, so a missing flag takes the image
            // branch.
            boolean isAlert = b.getBoolean("isAlert");

            detailTitle.setText(titleBundle);
            detailBody.setText(bodyBundle);
            detailTime.setText(timeBundle);

            if (isAlert){
                String attachment1 = b.getString("attachment_1");
                String attachment2 = b.getString("attachment_2");

                addAttachment(attachment1);
                addAttachment(attachment2);

                // The adapter gets the list after both adds; for example, if only attachment_2 is
                // set, it shows one row.
                AttachmentAdapter attachmentAdapter = new AttachmentAdapter(attachments);
                attachmentRecycle.setAdapter(attachmentAdapter);
            }else {

                attachmentHeader.setVisibility(View.GONE);
                attachmentRecycle.setVisibility(View.GONE);
                notificationImage.setVisibility(View.VISIBLE);

                String url =  b.getString("image");
                Glide.with(this).load(url).placeholder(R.drawable.placeholder).into(notificationImage);

            }
        }else {
            Toast.makeText(this, "حدث خطأ", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onDestroy() {

        // clearMemory empties Glide's memory cache for the whole app, not only for this screen's
        // images.
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    public final void addAttachment(String data){
        // Null or empty strings are skipped, so absent attachments leave no blank rows.
        if (data != null && !data.isEmpty()){
            attachments.add(data);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            // The home arrow closes the screen; the method still returns the superclass result.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
