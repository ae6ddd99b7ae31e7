/*
 * Turns incoming push messages into a notification that opens HomeActivity, and reports each new
 * push token to the backend. onMessageReceived plays a sound, then passes six data fields to
 * showNotification. That method picks a channel by action and attaches the fields as extras; on
 * Android O and above it first makes sure both channels exist, then posts. onNewToken reads the
 * stored session from the "login" preferences and posts it with the token through the shared
 * Volley queue. The reply's message is shown as a toast only for status 200 or 401.
 */
package com.telrario.gltrc_role;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import util.RequestManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import common.SoundPlayer;

public class FireBaseMessage extends FirebaseMessagingService {

    /**
     * Both "status" and "msg" are required keys. Bad JSON or a missing key lands in the catch and
     * shows nothing, as does any status other than 200 or 401.
     */
    private void showResponseMessage(String response) {
        if (response == null || response.isEmpty()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            String message = jsonObject.getString("msg");

            if (status.equals("200")) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if (status.equals("401")) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public final void showNotification(String title, String message, String action, String switchTo, String switch_to_car, String mobard) {
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Uri soundUri;
        String channelId;

        // Comparing from the literal side sends a null action (a push without that field) to the
        // default branch instead of throwing.
        if ("initial_confirm".equals(action)) {
            soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131820545");  // Custom sound for initial_confirm
            channelId = "Sound_Channel";
        } else {
            soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131820545");  // Same sound on the default channel for other actions
            channelId = "Default_Channel";
        }


        // Before Android O the sound and priority set here apply. From O on, the channel's own
        // settings take over.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.alert)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(soundUri);


        // Any of these extras is null when the push lacked that field. Some keys differ from the
        // data keys; for example, data "switch" travels as "switch_state".
        Intent resultIntent = new Intent(getApplicationContext(), HomeActivity.class);
        resultIntent.putExtra("action", action);
        resultIntent.putExtra("switch_state", switchTo);
        resultIntent.putExtra("switch_to_car", switch_to_car);
        resultIntent.putExtra("mubard", mobard);

        // FLAG_IMMUTABLE exists from API 23 and is required from API 31. FLAG_UPDATE_CURRENT with
        // the fixed request code 0 reuses one PendingIntent and overwrites its extras, so tapping
        // an older notification opens with the latest push's data.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, flags);
        notificationBuilder.setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel must exist before anything is posted to it. createNotificationChannels
            // registers only the ids the system doesn't have yet, so calling it for every message
            // adds nothing after the first time.
            createNotificationChannels(notificationManager);
            notificationBuilder.setChannelId(channelId);
        }


        // The fixed id 0 makes each new push replace the previous notification instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Data keys missing from the payload come back as null from the map and are passed to
        // showNotification unchanged.
        super.onMessageReceived(message);
        SoundPlayer.play(getApplicationContext(), R.raw.loud_notify);
        showNotification(message.getData().get("titleX")
                , message.getData().get("messageX")
                , message.getData().get("action")
                , message.getData().get("switch")
                , message.getData().get("switch_to")
                , message.getData().get("mubard")
        );
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Runs whenever the push token is issued or replaced, which can happen before any login.
        sendTokenToServer(token);
    }

    /**
     * Sends the refreshed push token together with the stored session. Before the first login,
     * uid, custom_token and head activity are sent as the literal "empty".
     */
    public final void sendTokenToServer(String token) {
        // Preferences are read once here, so every attempt of this request, the retry included,
        // sends the values stored when the token arrived.
        SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
        String uid = preferences.getString("uid", "empty");
        String custom_token = preferences.getString("custom_token", "empty");
        String headActivity = preferences.getString("headActivity", "empty");


        Request<String> request = new StringRequest(Request.Method.POST, "https://backend.example/api/v1/token/override",
                response -> showResponseMessage(response)
                , error -> logError(error)) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("custom_token", custom_token);
                params.put("token", token);
                params.put("car_head_activity", headActivity);
                params.put("mobile_type", "");

                return params;
            }
        };

        // Shares the "app_version" tag, so cancelling that tag anywhere also drops this request.
        request.setTag("app_version");
        // Waits 6000 ms, with one retry and a backoff multiplier of 1.0. The retry's timeout grows
        // to 6000 + 6000 × 1.0 = 12000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0F));
        RequestManager.getInstance(this).getRequestQueue().add(request);
    }

    public static void logError(VolleyError error) {
        error.printStackTrace();
    }

    /**
     * Builds both high-importance channels with the same sound and audio attributes, and registers
     * each only if the system lacks it. Once a channel exists, its sound and importance can't be
     * changed from code, so edits here reach only devices where that channel is new.
     */
    public final void createNotificationChannels(NotificationManager manager) {
        // sound resource id
        Uri soundDefaultUri = Uri.parse("android.resource://" + getPackageName() + "/2131820545");
        // USAGE_NOTIFICATION ties the channel sound to the notification volume stream.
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

        if (manager.getNotificationChannel("Sound_Channel") == null) {
            Log.d("#123Channel", "Sound_Channel");
            manager.createNotificationChannel(CustomChannel);
        }

        if (manager.getNotificationChannel("Default_Channel") == null) {
            Log.d("#123Channel", "Default_Channel");
            manager.createNotificationChannel(DefaultChannel);
        }
    }

}
