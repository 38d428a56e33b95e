package app.resources2;

import com.solriria.weatherhere.free.R;

/**
 * Layout ids, each initialised from R. Not final, like the other tables here.
 */
public abstract class LayoutIds {

  // Hourly list rows (HourlyAdapter): a compact row scrolls vertically, a full row horizontally.
  public  static int  hourlyRowCompact = R.layout.hourly_row_compact;

  public  static int  hourlyRowFull = R.layout.hourly_row_full;

}
