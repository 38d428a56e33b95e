/*
 * Checks how the messaging service handles pushes. An alert push becomes a notification on its
 * event type's channel, and tapping it opens the detail screen. Its Hide today action silences
 * that event for that place until midnight. Other message types post nothing, and a registration
 * notice opens the alert settings.
 */
package com.solriria.weatherhere.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.solriria.weatherhere.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlertNotificationTest {

    /**
     * Builds an alert push with a fixed id, title and area. Only the event and the place name
     * vary, because the asserts use that pair as the key for hiding.
     */
    private static RemoteMessage alertMessage(String event, String place) {
        Bundle data = new Bundle();
        data.putString("notificationType", "alert");
        data.putString("id", "urn:oid:1");
        data.putString("event", event);
        data.putString("title", event + " issued December 16 by NWS Mount Holly");
        data.putString("areaDesc", "Bucks; Montgomery");
        data.putString("locationName", place);
        data.putString("latitude", "40.1");
        data.putString("longitude", "-75.2");
        return new RemoteMessage(data);
    }

    @Test
    public void pushedAlertIsNotifiedAndHideTodaySilencesThatEventTypeForThePlaceUntilMidnight() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowNotificationManager notifications = Shadows.shadowOf(app.getSystemService(NotificationManager.class));
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        service.onMessageReceived(alertMessage("Flood Warning", "Home"));
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Flood Warning for Home", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Flood Warning issued December 16 by NWS Mount Holly", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Flood Warning posts to the Warning channel, one of the event-type names that
        // toKnownEventType returns.
        assertEquals("Warning", shown.getChannelId());
        Intent open = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(AlertActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("urn:oid:1", open.getStringExtra("id"));

        assertEquals("Hide today", shown.actions[0].title.toString());
        shown.actions[0].actionIntent.send();
        // Sending the action's pending intent only queues its work; idling the main looper runs
        // that work before the count is checked.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        // The hide is stored as an end time in milliseconds under place|event in the hiddenAlerts
        // preferences. A value of 0 means nothing was stored.
        long hiddenUntil = app.getSharedPreferences("hiddenAlerts", Context.MODE_PRIVATE).getLong("Home|Flood Warning", 0);
        // The upper bound is tomorrow at 00:00:00.999 local time. At 14:00 on December 16 it is
        // December 17 at 00:00:00.999, so any end time after now and up to just past midnight
        // passes.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 999);
        assertTrue(hiddenUntil + " ", hiddenUntil > System.currentTimeMillis() && hiddenUntil <= midnight.getTimeInMillis());

        // The same event for the same place must now be dropped without a notification.
        service.onMessageReceived(alertMessage("Flood Warning", "Home"));
        assertEquals(0, notifications.size());
        // another place, or another event type for the same place, is still notified
        service.onMessageReceived(alertMessage("Flood Warning", "autoLocation"));
        service.onMessageReceived(alertMessage("Winter Storm Watch", "Home"));
        assertEquals(2, notifications.size());
        StringBuilder titles = new StringBuilder();
        for (Notification n : notifications.getAllNotifications())
            titles.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append('\n');
        // The autoLocation place is expected to be titled as your location rather than by its
        // stored name.
        assertTrue(titles.toString(), titles.toString().contains("Flood Warning for your location\n"));
    }

    @Test
    public void registrationNoticeOpensTheAlertSettingsAndOtherMessagesPostNothing() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowNotificationManager notifications = Shadows.shadowOf(app.getSystemService(NotificationManager.class));
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        Bundle other = new Bundle();
        other.putString("notificationType", "news");
        // Setting gcm.n.e to 1 marks a Firebase notification payload, yet a news type must still
        // post nothing.
        other.putString("gcm.n.e", "1");
        other.putString("gcm.n.title", "Hello");
        service.onMessageReceived(new RemoteMessage(other));
        assertEquals(0, notifications.size());

        // This bundle has no notificationType, only a registration tag, a title and a body. Its
        // post must land on the registration channel with the body as its text.
        Bundle registered = new Bundle();
        registered.putString("locationName", "Home");
        registered.putString("gcm.n.e", "1");
        registered.putString("gcm.n.tag", "registration");
        registered.putString("gcm.n.title", "Alerts on");
        registered.putString("gcm.n.body", "Home now receives alerts");
        service.onMessageReceived(new RemoteMessage(registered));
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("registration", shown.getChannelId());
        assertEquals("Home now receives alerts", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AlertsActivity.class.getName(),
                Shadows.shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // the channels the notifications post to exist from the start
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // All seven channels must exist, even though this test posts to only some of them.
        for (String channel : new String[]{"Warning", "Watch", "Advisory", "Statement", "Emergency", "Other", "registration"})
            assertTrue(channel, manager.getNotificationChannel(channel) != null);
        // A name ending in Statement maps to Statement. Warnings Lifted, which only contains a
        // type word, and null both map to Other.
        assertEquals("Statement", AlertRegistrar.toKnownEventType("Special Weather Statement"));
        assertEquals("Other", AlertRegistrar.toKnownEventType("Warnings Lifted"));
        assertEquals("Other", AlertRegistrar.toKnownEventType(null));
    }
}
