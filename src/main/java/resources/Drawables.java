package resources;

import com.solriria.weatherhere.free.R;

/**
 * Drawable ids, each initialised from R.
 */
public class Drawables {
    public static int staleBackground = R.drawable.forecast_stale_bg;
}
