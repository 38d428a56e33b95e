/*
 * Tests the weather note, a notification that uses a widget id and widget preferences keyed by
 * that id. The first test stores a saved place, runs a widget update through WidgetsTest and
 * checks the posted ongoing notification's title, lines and collapsed text, the Forecast sent to
 * WearUpdateService, and that removeNote clears both notification and preferences. The second
 * reaches the note's configuration from the settings entry, picks a saved place from the dialog
 * and confirms, then runs the scheduled job's update with the job's own extras and checks that the
 * note is posted.
 */
package com.solriria.weatherhere.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;

import com.solriria.weatherhere.RunApp;
import com.solriria.weatherhere.WearUpdateService;
import com.solriria.weatherhere.free.R;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.settings.SettingsActivity;

import app.weather.note.WeatherNoteWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherNoteTest {

    @Test
    public void noteShowsTheForecastAndSyncsTheWatch() throws Exception {
        // Preference keys are the note id, a dot and the setting name.
        int note = WeatherNoteWidget.getNoteId();
        String[] latLon = WidgetsTest.DENVER.split(",");
        // commit writes synchronously, so the update below reads these values.
        WidgetsTest.widgetPrefs().edit().putString(note + ".locationType", "saved").putString(note + ".lat", latLon[0])
                .putString(note + ".lon", latLon[1]).putString(note + ".name", "Home").putInt(note + ".interval", 3600000)
                .putBoolean(note + ".obsHumidity", false).commit();

        // The observed temperature in Fahrenheit is read before the update and again after it, and
        // near receives the shown value with both readings.
        double before = WidgetsTest.observedCelsius(WidgetsTest.DENVER) * 9 / 5 + 32;
        WidgetsTest.update(note, R.layout.widget_note, 160, 64);

        NotificationManager manager = WidgetsTest.app().getSystemService(NotificationManager.class);
        Notification shown = Shadows.shadowOf(manager).getNotification(note);
        assertNotNull(shown);
        // FLAG_ONGOING_EVENT marks a notification the user cannot swipe away.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The title begins with the city even though the stored name is "Home".
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Denver"));
        List<String> lines = Arrays.stream(shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))
                .map(CharSequence::toString).collect(java.util.stream.Collectors.toList());
        String temp = lines.stream().filter(l -> l.startsWith("Temp: ")).findFirst().orElse("none in " + lines);
        double fahrenheit = WidgetsTest.observedCelsius(WidgetsTest.DENVER) * 9 / 5 + 32;
        // substring drops the six characters of "Temp: " and everything from the degree sign on.
        assertTrue(temp, WidgetsTest.near(Double.parseDouble(temp.substring(6, temp.indexOf('°'))), before, fahrenheit));
        String wind = lines.stream().filter(l -> l.startsWith("Wind: ")).findFirst().orElse(null);
        assertNotNull(lines.toString(), wind);
        assertEquals(wind, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString()); // the collapsed line: wind by default
        assertFalse(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("Humidity: "))); // turned off

        // the watch gets the same forecast
        Intent sync;
        // Started services are taken one at a time until the sync action turns up or none remain;
        // null then fails the check below.
        do {
            sync = Shadows.shadowOf(WidgetsTest.app()).getNextStartedService();
        } while (sync != null && !"com.solriria.weatherhere.SYNC_NOTE_WEARABLE".equals(sync.getAction()));
        assertNotNull(sync);
        assertEquals(WearUpdateService.class.getName(), sync.getComponent().getClassName());
        // The Forecast travels as a Parcelable extra.
        Forecast forecast = sync.getParcelableExtra("forecast");
        assertTrue(forecast.hasStation() && forecast.hasDays());

        // removing the note takes the notification and the note's settings away
        WeatherNoteWidget.removeNote(WidgetsTest.app());
        assertEquals(null, Shadows.shadowOf(manager).getNotification(note));
        assertFalse(WidgetsTest.widgetPrefs().contains(note + ".locationType"));
    }

    @Test
    public void theSettingsEntryConfiguresAndPostsTheNoteForASavedPlace() throws Exception {
        int note = WeatherNoteWidget.getNoteId();
        // Saved places live in the "locations" preferences; slot 0 makes this place the picker's
        // first item.
        android.content.SharedPreferences.Editor places = WidgetsTest.app().getSharedPreferences("locations", 0).edit();
        String[] latLon = WidgetsTest.DENVER.split(",");
        new com.solriria.weatherhere.model.WLocation(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]), "Home", "", "").save(places, 0);
        places.commit();
        // Posting notifications needs this runtime permission on Android versions that ask for it.
        Shadows.shadowOf(WidgetsTest.app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);

        // Settings' note entry opens the note's configuration
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container))
                .findPreference("weatherNote").performClick();
        // The preference click started WidgetConfiguration; that intent is replayed into a built
        // activity.
        Intent opened = Shadows.shadowOf(settings).getNextStartedActivity();
        WidgetConfiguration screen = Robolectric.buildActivity(WidgetConfiguration.class, opened).setup().get();
        // The note id arrives as the widget id extra.
        assertEquals(note, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // the saved place, then OK: the note's settings are stored and its update is scheduled
        screen.findViewById(R.id.saved_location_radio).performClick();
        // Queued work runs before the latest dialog is read.
        RunApp.settle();
        // Item 0 is the place saved above.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        screen.configurationComplete(null);
        // Lets the storing and scheduling queued by completion run before the checks.
        RunApp.settle();
        assertTrue(screen.isFinishing());
        assertEquals("saved", WidgetsTest.widgetPrefs().getString(note + ".locationType", null));
        // The pending job's id is derived from the note id.
        JobInfo now = WidgetsTest.app().getSystemService(JobScheduler.class).getPendingJob(-43 - note);
        assertNotNull(now);

        // the job's update posts the note for the place
        WidgetsTest.update(note, now.getExtras().getInt("layoutId"), now.getExtras().getInt("width"), now.getExtras().getInt("height"));
        // The update used the layout, width and height from the job's extras, as the job itself
        // would.
        Notification shown = Shadows.shadowOf(WidgetsTest.app().getSystemService(NotificationManager.class)).getNotification(note);
        assertNotNull(shown);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Denver"));
    }
}
