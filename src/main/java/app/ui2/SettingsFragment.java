package app.ui2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.telrario.gltrc_role.R;

/**
 * The switch mirrors and sets the importance of channel "Default_Channel". Channels exist only from
 * API 26, so below that the switch just stores its preference.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);
        SwitchPreferenceCompat switchPreference = findPreference("enable_notifications");

        if (switchPreference != null) {
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // When the channel is absent, the switch keeps its stored value.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = notificationManager.getNotificationChannel("Default_Channel");
                if (channel != null) {
                    boolean notificationsEnabled = channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                    switchPreference.setChecked(notificationsEnabled);
                }
            }

            // Toggling the switch changes the importance of the notification channel
            switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enableNotifications = (Boolean) newValue;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        NotificationChannel channel = notificationManager.getNotificationChannel("Default_Channel");
                        if (channel != null) {
                            // The system lets an app lower a channel's importance but not raise
                            // it, so the user turns a channel that is off back on in its settings.
                            if (enableNotifications && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                                startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                                        .putExtra(Settings.EXTRA_CHANNEL_ID, "Default_Channel"));
                            }
                            if (enableNotifications) {
                                channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                            } else {
                                channel.setImportance(NotificationManager.IMPORTANCE_NONE);
                            }
                            // Re-registering under the same id lowers the existing channel's
                            // importance; it never raises it.
                            notificationManager.createNotificationChannel(channel);
                        }
                    }
                    // Returning true lets the preference store the new switch value.
                    return true;
                }
            });
        }
    }
}
