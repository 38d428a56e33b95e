package app.resources2;

import com.solriria.weatherhere.free.R;

/**
 * View ids of an alert list row, each initialised from R.
 */
public abstract class ResIds {
  public static int alertEvent = R.id.alertEvent;
  public static int alertAreas = R.id.alertAreas;
  public static int alertTitle = R.id.alertTitle;
  public static int alertUrgency = R.id.alertUrgency;
  public static int alertSeverity = R.id.alertSeverity;
}
