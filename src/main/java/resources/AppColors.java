package resources;

import com.solriria.weatherhere.free.R;

/**
 * Colour ids, each initialised from R.
 */
public class AppColors {
    public static int severitySevere = R.color.alerts_severity_severe;
    public static int severityExtreme = R.color.alerts_severity_extreme;
}
