package resources;

import com.solriria.weatherhere.free.R;

/**
 * String ids, each initialised from R.
 */
public class Strings {
    public static int snow_estimate_warning = R.string.snow_estimate_warning;
}
