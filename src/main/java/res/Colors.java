/*
 * Holds colour resource ids as static fields copied from R, so other code refers to them through
 * this class.
 */
package res;

import com.solriria.weatherhere.free.R;

/**
 * Colour resource ids the code reads from this holder.
 */
public abstract class Colors {

    public static int hazardDefault = R.color.hazardDefault;

    public static int hazardWarning = R.color.hazardWarning;

    public static int hazardWatch = R.color.hazardWatch;

    public static int hazardAdvisory = R.color.hazardAdvisory;

    public static int hazardSpecialMessage = R.color.hazardSpecialMessage;

    public static int widget_default = R.color.widget_default;

    /**
     * Holds the same resource as widget_default, under a second name.
     */
    public static int widgetDefault = R.color.widget_default;
}
