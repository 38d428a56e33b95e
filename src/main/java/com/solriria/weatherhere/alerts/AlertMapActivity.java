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
  protected void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    // requestWindowFeature must run before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(Layouts.alertMapActivity);
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // After recreation the fragment comes back from saved state, so it is added only on first
    // creation.
    if (paramBundle == null) {
      GeoPoint geoPoint;
      String str1 = getIntent().getExtras().getString("latitude");
      String str2 = getIntent().getExtras().getString("longitude");
      // Missing or unparsable coordinates give a null point; alerts are passed either way.
      if (str1 == null || str2 == null) {
        geoPoint = null;
      } else {
        try {
          geoPoint = new GeoPoint(Double.parseDouble(str1), Double.parseDouble(str2));
        } catch (NumberFormatException numberFormatException) {
          numberFormatException.printStackTrace();
          geoPoint = null;
        } 
      } 
      Alert[] alerts = (Alert[])getIntent().getExtras().getSerializable("alerts");
      AlertMapFragment fragment = AlertMapFragment.newInstance(geoPoint, alerts);
      getSupportFragmentManager().beginTransaction().add(Ids.alertMapContainer, fragment).commit();
    } 
  }
}
