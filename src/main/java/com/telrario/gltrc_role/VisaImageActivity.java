/*
 * Shows one image in a right-to-left window: it reads the "image_url" extra and has Glide load it
 * into the image view, and the action-bar up button behaves like Back.
 */
package com.telrario.gltrc_role;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class VisaImageActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visa_image);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("صورة التأشيرة");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        String imageUrl = getIntent().getStringExtra("image_url");
        ImageView imageView = findViewById(R.id.image_visa);

        // Glide ties the load to this activity's lifecycle and shows the placeholder drawable
        // until the image arrives.
        Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.placeholder)
                .into(imageView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // Returning true marks the up press as handled, so super does not process it as well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
