package com.solriria.weatherhere;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import i0.Ids;
import i0.Layouts;

/** Displays the note forecast information for a single day.
 *
 */
public class NoteForecastActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.NOTE_FORECAST);
        // First, we must set up the stub's inflate listener, so that when the stub inflates, it will
        // immediately assign our view elements to their respective references.
        WatchViewStub stub = (WatchViewStub) findViewById(Ids.WATCH_STUB);
        // The stub picks and inflates its layout only after this, so every child view lookup has
        // to happen inside the listener, where the chosen layout exists.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                // Then, we assign the TextViews and ImageViews to their respective view elements

                ForecastDay d = NoteForecastActivity.this.getIntent().getParcelableExtra("day");

                // Only day, description and icon are assigned in both branches, which keeps them
                // definitely assigned for the shared calls below; temperature and thumbnail exist
                // only in the data layout.
                TextView temperature;
                TextView day;
                TextView description;
                ImageView thumbnail;
                ImageView icon;

                // Set the values of the views to the values in the current ForecastDay

                // A temperature containing "--" means there is no data, so the no-data layout is shown
                if (d.temperature.contains("--")) {
                    RelativeLayout noDataContent = (RelativeLayout) NoteForecastActivity.this.findViewById(Ids.NO_DATA_LAYOUT);
                    RelativeLayout dataContent = (RelativeLayout) NoteForecastActivity.this.findViewById(Ids.DATA_LAYOUT);
                    noDataContent.setVisibility(View.VISIBLE);
                    // GONE rather than INVISIBLE, so the hidden layout takes up no space.
                    dataContent.setVisibility(View.GONE);

                    day = (TextView) NoteForecastActivity.this.findViewById(Ids.NO_DATA_DAY);
                    description = (TextView) NoteForecastActivity.this.findViewById(Ids.NO_DATA_DESCRIPTION);
                    icon = (ImageView) NoteForecastActivity.this.findViewById(Ids.NO_DATA_ICON);
                } else {
                    temperature = (TextView) NoteForecastActivity.this.findViewById(Ids.TEMPERATURE);
                    thumbnail = (ImageView) NoteForecastActivity.this.findViewById(Ids.THUMBNAIL);
                    temperature.setText(d.temperature);
                    thumbnail.setImageBitmap(d.thumbnail);
                    day = (TextView) NoteForecastActivity.this.findViewById(Ids.DAY);
                    description = (TextView) NoteForecastActivity.this.findViewById(Ids.DESCRIPTION);
                    icon = (ImageView) NoteForecastActivity.this.findViewById(Ids.ICON);
                }
                // These views belong to whichever layout the branch above made visible.
                day.setText(d.day);
                description.setText(d.description);
                icon.setImageBitmap(d.icon);
            }
        });
    }
}
