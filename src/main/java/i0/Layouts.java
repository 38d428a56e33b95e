package i0;

import com.solriria.weatherhere.free.R;

/**
 * Layout ids, each initialised from R.
 */
public class Layouts {
    public static int NOTE_FORECAST = R.layout.note_forecast;
}
