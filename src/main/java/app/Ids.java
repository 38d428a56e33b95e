package app;

import com.solriria.weatherhere.free.R;

/**
 * View ids, each initialised from R.
 */
public class Ids {
    public static int locateLayout = R.id.locateLayout;
}
