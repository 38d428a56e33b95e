package com.solriria.weatherhere.widget;

import android.app.Activity;
import android.os.Bundle;

import app.weather.note.WeatherNoteWidget;

/**
 * Starts the weather note and closes at once.
 */
public class NoteLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WeatherNoteWidget.startIfNeeded(this);

        // Finishes right after starting the note, so this activity never shows a screen of its
        // own.
        finish();
    }
}
