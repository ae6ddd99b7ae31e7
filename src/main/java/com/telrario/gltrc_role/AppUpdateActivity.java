/*
 * Shows an update prompt with a store logo and a message, and sends the user to the app's store
 * listing when the button is tapped. onCreate picks the logo by testing whether the package name
 * contains a fixed substring. It shows the "message" extra when the intent carries extras and a
 * default text otherwise, then wires the button to openStore. openStore first tries a market: URI,
 * which needs an installed store app, and falls back to a web page when no activity handles it.
 */
package com.telrario.gltrc_role;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import app.core.AppLogger;
import app.core.AppTracker;

public class AppUpdateActivity extends AppCompatActivity {


    /**
     * The market: scheme only resolves when a store app is installed; on ActivityNotFoundException
     * the catch opens an https page instead, chosen by the same package-name test as the logo.
     */
    private void openStore(View v) {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            String storeUrl = getPackageName().contains("huawei") ? "https://appgallery.huawei.com/app/YOUR_APPGALLERY_APP_ID" : "https://play.google.com/store/apps/details?id=" + appPackageName;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("تحديث التطبيق");
        }


        // Uses the same substring test as the fallback in openStore, so the logo matches the store
        // the button leads to.
        int storeLogo = getPackageName().contains("huawei") ? R.drawable.ic_huawei_app_gallery : R.drawable.ic_google_play;

        ImageView imageView = findViewById(R.id.store_logo_iv);
        Glide.with(this).load(storeLogo).placeholder(R.drawable.placeholder).into(imageView);
        TextView textView = findViewById(R.id.body_update);
        Button button = findViewById(R.id.button_update_app);
        // Extras can exist without a "message" key; getStringExtra then returns null and the
        // TextView shows empty text.
        if (getIntent().getExtras() != null){
            String message = getIntent().getStringExtra("message");
            textView.setText(message);
        }else {
            textView.setText("الرجاء قم بتحديث التطبيق");
        }


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore(v);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only on first creation.
        AppTracker.getInstance().refresh();
        AppLogger.check();
    }

}
