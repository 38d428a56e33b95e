/*
 * Receives Firebase Cloud Messaging pushes and hands them to AlertRegistrar. A data message whose
 * "notificationType" is "alert" becomes an alert notification. A notification message tagged
 * "registration" or "deregistration" becomes a registration notice, built from both the
 * notification and the data map. A refreshed push token makes AlertRegistrar update the
 * registration.
 */
package com.solriria.weatherhere;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solriria.weatherhere.alerts.AlertRegistrar;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Any exception from reading the payload or showing a notification is caught and printed,
        // so it never propagates out of the callback.
        try {
            Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

                if (remoteMessage.getData().containsKey("notificationType")) {
                    // Only the "alert" type is handled; any other type value falls through the
                    // switch and is ignored.
                    switch (remoteMessage.getData().get("notificationType")) {
                        case "alert":
                            AlertRegistrar.showAlertNotification(this, remoteMessage.getData());
                            break;
                    }
                }
            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                // The data check and this notification check run independently, so one message
                // carrying both payloads can reach both branches.
                Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
                if ("registration".equals(remoteMessage.getNotification().getTag())
                        || "deregistration".equals(remoteMessage.getNotification().getTag())) {
                    AlertRegistrar.showRegistrationNotification(this,
                            remoteMessage.getNotification(), remoteMessage.getData());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String s) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + s);
        // Each new token is pushed through AlertRegistrar so the alert registration follows the
        // current token.
        AlertRegistrar.updateRegistration(this);
    }
}
