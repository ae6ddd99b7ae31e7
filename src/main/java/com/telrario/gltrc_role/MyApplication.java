/*
 * Registers the two high-importance notification channels, Sound_Channel and Default_Channel, when
 * the process starts on Android O or later. Both share one sound and one set of audio attributes
 * and have vibration and lights on. Because they are created at startup, they exist before any
 * push arrives, and FireBaseMessage posts to the same ids.
 */
package com.telrario.gltrc_role;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class MyApplication extends Application {

    public final void createNotificationChannels() {
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // sound resource id
        Uri soundDefaultUri = Uri.parse("android.resource://" + getPackageName() + "/2131820545");
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        NotificationChannel CustomChannel = new NotificationChannel(
                "Sound_Channel",
                "Custom Sound Notifications",
                NotificationManager.IMPORTANCE_HIGH);
        CustomChannel.setSound(soundDefaultUri, attributes);
        CustomChannel.enableVibration(true);
        CustomChannel.enableLights(true);
        CustomChannel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimary));

        NotificationChannel DefaultChannel = new NotificationChannel(
                "Default_Channel",
                "Default Sound Notifications",
                NotificationManager.IMPORTANCE_HIGH);
        DefaultChannel.setSound(soundDefaultUri, attributes);
        DefaultChannel.enableVibration(true);
        DefaultChannel.enableLights(true);
        DefaultChannel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimary));

        // getSystemService can return null, so channel creation is skipped in that case.
        if (manager != null) {
            // Re-creating an existing channel id doesn't reset its sound or importance, so changes
            // to these settings reach only devices where the channel has never been created.
            manager.createNotificationChannel(CustomChannel);
            manager.createNotificationChannel(DefaultChannel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NotificationChannel exists only from API 26, so the call is gated here rather than
        // inside the method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }
    }
}
