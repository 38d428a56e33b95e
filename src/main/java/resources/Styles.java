package resources;

import com.solriria.weatherhere.free.R;

/**
 * Style ids, each initialised from R.
 */
public class Styles {
    public static int rationaleTheme = R.style.rationaleTheme;
}
