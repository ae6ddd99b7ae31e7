/*
 * Shows a SettingsFragment as the activity's entire content; each onCreate, including one after
 * recreation, replaces whatever fragment android.R.id.content holds with a new instance.
 */
package com.telrario.gltrc_role;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui2.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())  // use `android.R.id.content` as the container
                .commit();
    }
}
