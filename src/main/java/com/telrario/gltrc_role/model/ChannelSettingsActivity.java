package com.telrario.gltrc_role.model;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.telrario.gltrc_role.R;

/**
 * Preference fragment whose enable_notifications switch sets the importance of a single
 * notification channel.
 */
public class ChannelSettingsActivity extends PreferenceFragmentCompat {

    /**
     * Must equal the id the channel was created with. Under any other id, every lookup below
     * yields null and the switch does nothing.
     */
    private static final String CHANNEL_ID = "Sound_Channel";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the settings from the XML
        setPreferencesFromResource(R.xml.settings, rootKey);

        SwitchPreferenceCompat enableNotifications = findPreference("enable_notifications");

        // All setup is skipped when the lookup yields null.
        if (enableNotifications != null) {
            // Declared final so the anonymous listener below can capture it.
            final NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from API 26 (O). On older devices the switch is
            // shown but changes nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
                // With no channel under this id, the switch keeps whatever state it already had.
                if (channel != null) {
                    // Set initial state based on current channel importance
                    enableNotifications.setChecked(channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
                }
            }

            // Add a listener to update the notification settings
            enableNotifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A switch preference delivers its new value as a Boolean.
                    boolean isEnabled = (Boolean) newValue;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
                        if (channel != null) {
                            // The system lets an app lower a channel's importance but not raise
                            // it, so the user turns a channel that is off back on in its settings.
                            if (isEnabled && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                                startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                                        .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID));
                            }
                            // Change the importance level of the channel
                            if (isEnabled) {
                                channel.setImportance(NotificationManager.IMPORTANCE_HIGH); // Enable notifications
                            } else {
                                channel.setImportance(NotificationManager.IMPORTANCE_NONE); // Disable notifications
                            }
                            notificationManager.createNotificationChannel(channel); // Lowers the channel's importance; raising is up to the user
                        }
                    }

                    // Returning false would reject the change and leave the switch in its old
                    // state.
                    return true; // Indicate that the preference has been handled
                }
            });
        }
    }
}
