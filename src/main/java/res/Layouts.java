/*
 * Holds six widget layout ids, each copied from R; resources.LayoutIds holds the same ids except
 * widget_note.
 */
package res;

import com.solriria.weatherhere.free.R;

/**
 * Layout resource ids the code reads from this holder.
 */
public abstract class Layouts {

    public static int widgetSmall = R.layout.widget_small;

    public static int widgetMedium = R.layout.widget_medium;

    public static int widgetWide = R.layout.widget_wide;

    public static int widgetLarge = R.layout.widget_large;

    public static int widgetLockscreen = R.layout.widget_lockscreen;

    public static int widgetNote = R.layout.widget_note;
}
