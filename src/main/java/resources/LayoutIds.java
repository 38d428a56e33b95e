/*
 * Holds five widget layout ids copied from R, the same values res.Layouts gives minus the note
 * layout.
 */
package resources;

import com.solriria.weatherhere.free.R;

/**
 * Widget layout ids, each initialised from R.
 */
public class LayoutIds {
    public static int widgetSmall = R.layout.widget_small;
    public static int widgetMedium = R.layout.widget_medium;
    public static int widgetWide = R.layout.widget_wide;
    public static int widgetLarge = R.layout.widget_large;
    public static int widgetLockscreen = R.layout.widget_lockscreen;
}
