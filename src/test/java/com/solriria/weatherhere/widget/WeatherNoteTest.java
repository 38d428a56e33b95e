package com.solriria.weatherhere.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.solriria.weatherhere.WearUpdateService;
import com.solriria.weatherhere.free.R;
import com.solriria.weatherhere.model.Forecast;

import app.weather.note.WeatherNoteWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherNoteTest {

    @Test
    public void noteShowsTheForecastAndSyncsTheWatch() throws Exception {
        int note = WeatherNoteWidget.getNoteId();
        String[] latLon = WidgetsTest.DENVER.split(",");
        WidgetsTest.widgetPrefs().edit().putString(note + ".locationType", "saved").putString(note + ".lat", latLon[0])
                .putString(note + ".lon", latLon[1]).putString(note + ".name", "Home").putInt(note + ".interval", 3600000)
                .putBoolean(note + ".obsHumidity", false).commit();

        double before = WidgetsTest.observedCelsius(WidgetsTest.DENVER) * 9 / 5 + 32;
        WidgetsTest.update(note, R.layout.widget_note, 160, 64);

        NotificationManager manager = WidgetsTest.app().getSystemService(NotificationManager.class);
        Notification shown = Shadows.shadowOf(manager).getNotification(note);
        assertNotNull(shown);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Denver"));
        List<String> lines = Arrays.stream(shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))
                .map(CharSequence::toString).collect(java.util.stream.Collectors.toList());
        String temp = lines.stream().filter(l -> l.startsWith("Temp: ")).findFirst().orElse("none in " + lines);
        double fahrenheit = WidgetsTest.observedCelsius(WidgetsTest.DENVER) * 9 / 5 + 32;
        assertTrue(temp, WidgetsTest.near(Double.parseDouble(temp.substring(6, temp.indexOf('°'))), before, fahrenheit));
        String wind = lines.stream().filter(l -> l.startsWith("Wind: ")).findFirst().orElse(null);
        assertNotNull(lines.toString(), wind);
        assertEquals(wind, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString()); // the collapsed line: wind by default
        assertFalse(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("Humidity: "))); // turned off

        // the watch gets the same forecast
        Intent sync;
        do {
            sync = Shadows.shadowOf(WidgetsTest.app()).getNextStartedService();
        } while (sync != null && !"com.solriria.weatherhere.SYNC_NOTE_WEARABLE".equals(sync.getAction()));
        assertNotNull(sync);
        assertEquals(WearUpdateService.class.getName(), sync.getComponent().getClassName());
        Forecast forecast = sync.getParcelableExtra("forecast");
        assertTrue(forecast.hasStation() && forecast.hasDays());

        // removing the note takes the notification and the note's settings away
        WeatherNoteWidget.removeNote(WidgetsTest.app());
        assertEquals(null, Shadows.shadowOf(manager).getNotification(note));
        assertFalse(WidgetsTest.widgetPrefs().contains(note + ".locationType"));
    }
}
