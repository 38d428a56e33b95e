/*
 * Gathers colour and value resource ids as static ints. valueA, valueB and the lettered valueLower
 * series are hexadecimal literals, and the rest are copied from R.color when the class is
 * initialized. No field is final, so none is a compile-time constant. They cannot serve as switch
 * case labels, and any code can reassign one, which changes what later lookups through this class
 * return.
 */
package app.resources2;

import com.solriria.weatherhere.free.R;

public abstract class Values {

  /**
   * valueA and valueB are one apart and lie above every valueLower literal, whose highest is
   * 0x7f060382.
   */
  public  static int  valueA = 0x7f060385; //id(2131100549)

  public  static int  valueB = 0x7f060386; //id(2131100550)

  /*
   * Lower values.
   */
  public static int valueLowerA = 0x7f06001b; //2131099675
  /**
   * From valueLowerA to valueLowerZ the literals strictly increase, 0x7f06001b up to 0x7f060382,
   * and none repeats. A new entry can be checked against its neighbours by that order.
   */
  public static int valueLowerB = 0x7f060024; //2131099684
  public static int valueLowerC = 0x7f060028; //2131099688
  public static int valueLowerD = 0x7f06002e; //2131099694
  public static int valueLowerE = 0x7f06002f; //2131099695
  public static int valueLowerF = 0x7f060030; //2131099696
  public static int valueLowerG = 0x7f060066; //2131099750
  public static int valueLowerH = 0x7f060067; //2131099751
  public static int valueLowerI = 0x7f06009c; //2131099804
  public static int valueLowerJ = 0x7f0600a1; //2131099809
  public static int valueLowerK = 0x7f0600a4; //2131099812
  public static int valueLowerL = 0x7f0600a5; //2131099813
  public static int valueLowerM = 0x7f0600c3; //2131099843
  public static int valueLowerN = 0x7f0600c5; //2131099845
  public static int valueLowerO = 0x7f0600c6; //2131099846
  public static int valueLowerP = 0x7f06035a; //2131100506
  public static int valueLowerQ = 0x7f06035f; //2131100511
  public static int valueLowerR = 0x7f060368; //2131100520
  public static int valueLowerS = 0x7f06036a; //2131100522
  public static int valueLowerT = 0x7f060371; //2131100529
  public static int valueLowerU = 0x7f060378; //2131100536
  public static int valueLowerV = 0x7f06037a; //2131100538
  public static int valueLowerW = 0x7f06037c; //2131100540
  public static int valueLowerX = 0x7f06037d; //2131100541
  public static int valueLowerY = 0x7f060381; //2131100545
  public static int valueLowerZ = 0x7f060382; //2131100546

  /*
   * Hourly chart colours.
   */
  public static int background = com.solriria.weatherhere.free.R.color.hourly_background;
  /**
   * Each hourly field drops the hourly_ prefix of its resource; for example blueGreen copies
   * hourly_blue_green.
   */
  public static int gray = com.solriria.weatherhere.free.R.color.hourly_gray;
  public static int blue = com.solriria.weatherhere.free.R.color.hourly_blue;
  public static int blueGreen = com.solriria.weatherhere.free.R.color.hourly_blue_green;
  public static int red = com.solriria.weatherhere.free.R.color.hourly_red;
  public static int green = com.solriria.weatherhere.free.R.color.hourly_green;
  public static int orange = com.solriria.weatherhere.free.R.color.hourly_orange;
  public static int darkGreen = com.solriria.weatherhere.free.R.color.hourly_dark_green;
  public static int darkSlate = com.solriria.weatherhere.free.R.color.hourly_dark_slate;
  public static int cyan = com.solriria.weatherhere.free.R.color.hourly_cyan;
  public static int purple = com.solriria.weatherhere.free.R.color.hourly_purple;
  public static int white = com.solriria.weatherhere.free.R.color.hourly_white;
  public static int brown = com.solriria.weatherhere.free.R.color.hourly_brown;

  // Widgets and the weather note
  public static int defaultWidgetColor = com.solriria.weatherhere.free.R.color.widget_default;
  /**
   * noteBackground and the two text colours come from note_ resources, while defaultWidgetColor
   * above comes from widget_default.
   */
  public static int noteBackground = com.solriria.weatherhere.free.R.color.note_background;
  public static int lightThemeText = com.solriria.weatherhere.free.R.color.note_light_text;
  public static int lightThemeSecondaryText = com.solriria.weatherhere.free.R.color.note_light_secondary_text;

  /**
   * Drawables also declares tabSelected and tabUnselected. These hold colour ids and the Drawables
   * ones hold drawable ids, so qualify them by class when both are statically imported.
   */
  public static int tabSelected = com.solriria.weatherhere.free.R.color.main_tab_selected_color;
  public static int tabUnselected = com.solriria.weatherhere.free.R.color.main_tab_unselected_color;
    /**
     * The short R here and the fully qualified name above are one class, brought in by the import.
     */
    public static int headerBackground = R.color.alerts_header_background;
    public static int cardBackground = R.color.alerts_card_background;
  public static int dragBackground = R.color.location_drag_background;

    /**
     * The forecast_ colours drop their prefix in the field names, as the hourly ones do; for
     * example rowEven copies forecast_row_even.
     */
    public static int rowEven = R.color.forecast_row_even;
    public static int rowOdd = R.color.forecast_row_odd;
    public static int darkText = R.color.forecast_dark_text;
    public static int discussionHeader = R.color.forecast_discussion_header;
    public static int staleBackground = R.color.forecast_stale_background;
}
