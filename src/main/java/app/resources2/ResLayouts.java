package app.resources2;

import com.solriria.weatherhere.free.R;

/**
 * Layout ids, each initialised from R.
 */
public abstract class ResLayouts {
  public static int alertItem = R.layout.alerts_item;
}
