/*
 * Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging): the host
 * delivers pushes with onMessageReceived and new tokens with onNewToken. Nothing here talks to Google.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
