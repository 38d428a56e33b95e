package app;

import com.solriria.weatherhere.free.R;

/**
 * Layout ids, each initialised from R.
 */
public class Layouts {
    public static int fragmentLocate = R.layout.fragment_locate;
}
