package services;

/**
 * Hosts of the map layer services. Each is a field a run (or remote config, see AppConfig) can
 * set.
 */
public class ServiceUrls {
    /** nowCOAST's map server ("nowcoast_base_url"). */
    public static String nowcoastBaseUrl = "https://nowcoast.noaa.gov/geoserver";
    /** Whether nowCOAST tiles wait for the shared rate limiter ("rate_limit_nowcoast"). */
    public static boolean rateLimitNowcoast = true;
    /**
     * WMS endpoint of a nowCOAST workspace for the alert queries; %s is the workspace, and the
     * query follows.
     */
    public static String WMS_BASE_URL = nowcoastBaseUrl + "/%s/ows?";
}
