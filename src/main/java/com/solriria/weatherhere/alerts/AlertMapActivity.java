/*
 * Shows a full-window alert map for alerts passed in the launching intent. On first creation it
 * reads the "latitude" and "longitude" string extras into a GeoPoint, which stays null if either
 * is missing or not a number. It then hands that point and the serialized "alerts" array to a new
 * AlertMapFragment in the map container. On recreation the fragment manager restores the existing
 * fragment, so none is added.
 */
package com.solriria.weatherhere.alerts;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import app.alerts.AlertMapFragment;
import app.alerts.model.Alert;
import app.alerts.model.GeoPoint;
import resources.Ids;
import resources.Layouts;

public class AlertMapActivity extends FragmentActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature must run before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(Layouts.alertMapActivity);
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    if (savedInstanceState == null) {
      GeoPoint geoPoint;
      // Requires the intent to carry extras; the coordinates arrive as strings and are parsed
      // below.
      String latitude = getIntent().getExtras().getString("latitude");
      String longitude = getIntent().getExtras().getString("longitude");
      if (latitude == null || longitude == null) {
        geoPoint = null;
      } else {
        try {
          geoPoint = new GeoPoint(Double.parseDouble(latitude), Double.parseDouble(longitude));
        } catch (NumberFormatException e) {
          e.printStackTrace();
          geoPoint = null;
        } 
      } 
      Alert[] alerts = (Alert[])getIntent().getExtras().getSerializable("alerts");
      AlertMapFragment fragment = AlertMapFragment.newInstance(geoPoint, alerts);
      getSupportFragmentManager().beginTransaction().add(Ids.alertMapContainer, fragment).commit();
    } 
  }
}
