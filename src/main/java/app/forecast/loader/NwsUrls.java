/*
 * Static builders for request and page addresses. Each method joins a host field with a path and
 * query, and parameters go into the string as given. The host, format, token and flag fields are
 * public and mutable, so whatever sets them must do so before the builders run; each call reads
 * the current values. The disable flags act only through error() or the check in pointForecastUrl,
 * in the builders that consult them.
 */
package app.forecast.loader;

import android.location.Location;

import com.solriria.weatherhere.model.Station;

import java.util.List;
import java.util.Locale;

/**
 * Builds every web address the app requests or opens. Each one starts from a host field, so a run
 * (or remote config, see AppConfig) can point the app at other servers. The disable* flags come
 * from the remote "test_error_*" keys: they break one request on purpose so its error path runs.
 */
public final class NwsUrls {

    // hosts
    public static String apiHost = "https://api.weather.gov";
    public static String forecastHost = "https://forecast.weather.gov";
    public static String webHost = "https://www.weather.gov";
    public static String wpcHost = "https://www.wpc.ncep.noaa.gov";
    public static String aviationHost = "https://aviationweather.gov";
    public static String synopticHost = "https://api.synopticdata.com";
    public static String tidesApiHost = "https://api.tidesandcurrents.noaa.gov";
    public static String tidesWebHost = "https://tidesandcurrents.noaa.gov";
    /** The app's own servers (FIPS lookup and ping; alert lookup by id; alerts by location); a run sets them. */
    public static String noaaWeatherHost = "http://localhost";
    /**
     * No builder in this class reads capPushHostUrl or capPushBaseUrl. Both stay at localhost
     * until assigned.
     */
    public static String capPushHostUrl = "http://localhost";
    public static String capPushBaseUrl = "http://localhost";

    /** Page of the legacy point forecast ("legacy_forecast_url"). */
    public static String forecastBaseUrl = forecastHost + "/MapClick.php";
    /** Page, latitude, longitude and product type of a point forecast ("legacy_forecast_mapclick_url"). */
    public static String mapClickFormat = "%s?lat=%s&lon=%s&FcstType=%s";

    /** Legacy point forecast as JSON instead of DWML XML. */
    public static boolean useJsonFormat = false;
    /** Digital (hourly) forecast as JSON instead of DWML XML. */
    public static boolean useDigitalJson = false;
    /** Query appended to the latest observation request ("api_qc_string"). */
    public static String observationQuery = "";
    /**
     * Every builder that starts from synopticStart sends this as the token parameter. It is empty
     * until set.
     */
    public static String synopticApiToken = "";
    /** Asks Synoptic for stations of the main networks only. */
    public static boolean restrictNetworks = false;

    /**
     * All flags are false by default. disableForecastPoints acts in pointForecastUrl,
     * disableGridForecast in gridDataUrl, disableGridStations in gridStationsUrl,
     * disableObservations in latestObservationUrl, disableCurrentObsXml in currentObsXmlUrl,
     * disableHourlyForecast in hourlyForecastUrl, and disableApiForecast in gridForecastUrl.
     */
    public static boolean disableForecastPoints;
    public static boolean disableGridForecast;
    public static boolean disableGridStations;
    public static boolean disableObservations;
    public static boolean disableCurrentObsXml;
    public static boolean disableHourlyForecast;
    public static boolean disableApiForecast;

    private NwsUrls() {
    }

    private static String error(boolean disabled) {
        return disabled ? "/test_error" : "";
    }

    // the points API takes at most four decimals
    private static String coordinates(Location location) {
        // Locale.US keeps the decimal point a dot whatever the device locale, and values round to
        // four places, so a latitude of 35.467891 prints as 35.4679.
        return String.format(Locale.US, "%.4f,%.4f", location.getLatitude(), location.getLongitude());
    }

    /**
     * forecastBaseUrl was built from forecastHost once, at class initialisation, so a later change
     * to forecastHost alone does not move these requests. Latitude and longitude fill %s in full
     * double form rather than four decimals.
     */
    private static String mapClick(Location location, String type) {
        return String.format(Locale.US, mapClickFormat, forecastBaseUrl, location.getLatitude(), location.getLongitude(), type);
    }

    private static String synopticStart() {
        return synopticHost + "/v2/stations/";
    }

    /**
     * Only the nearby-latest and metadata searches append this.
     */
    private static String networks() {
        return restrictNetworks ? "&network=1,2" : "";
    }

    // api.weather.gov

    public static String pointsUrl(Location location) {
        return apiHost + "/points/" + coordinates(location);
    }

    public static String gridForecastUrl(String office, String gridPosition) {
        // The office is upper-cased with Locale.US, so okc gives /gridpoints/OKC/. A null office
        // is written as the text null.
        return apiHost + error(disableApiForecast) + "/gridpoints/" + (office == null ? null : office.toUpperCase(Locale.US)) + "/" + gridPosition + "/forecast";
    }

    public static String hourlyForecastUrl(String office, String gridPosition) {
        // office must not be null here, because toUpperCase is called on it directly. The same
        // holds for gridDataUrl and the product builders.
        return apiHost + error(disableHourlyForecast) + "/gridpoints/" + office.toUpperCase(Locale.US) + "/" + gridPosition + "/forecast/hourly";
    }

    public static String gridDataUrl(String office, String gridPosition) {
        return apiHost + error(disableGridForecast) + "/gridpoints/" + office.toUpperCase(Locale.US) + "/" + gridPosition;
    }

    public static String gridStationsUrl(String office, String gridPosition) {
        return apiHost + error(disableGridStations) + "/gridpoints/" + (office == null ? null : office.toUpperCase(Locale.US)) + "/" + gridPosition + "/stations";
    }

    /**
     * observationQuery is appended raw after /latest, with no separator added.
     */
    public static String latestObservationUrl(String stationId) {
        return apiHost + error(disableObservations) + "/stations/" + stationId + "/observations/latest" + observationQuery;
    }

    public static String observationsUrl(String stationId, int hours) {
        // No disable flag applies here, and hours goes in as the limit parameter.
        return apiHost + "/stations/" + stationId + "/observations?limit=" + hours;
    }

    public static String activeAlertsUrl(Location location) {
        return apiHost + "/alerts/active?point=" + coordinates(location);
    }

    public static String getAlertApiUrl() {
        return apiHost + "/alerts/";
    }

    /**
     * HazardParser.firstProductId turns this list into a productUrl for its first entry. The AFD
     * list below is read the same way through ForecastDiscussion.productUrlFromList.
     */
    public static String hwoLocationUrl(String office) {
        return apiHost + "/products/types/HWO/locations/" + office.toUpperCase(Locale.US);
    }

    public static String afdLocationUrl(String office) {
        return apiHost + "/products/types/AFD/locations/" + office.toUpperCase(Locale.US);
    }

    public static String productUrl(String productId) {
        // productId is the id field of a list entry, taken as given.
        return apiHost + "/products/" + productId;
    }

    // forecast.weather.gov

    /** The legacy point forecast, in the format useJsonFormat selects. */
    public static String pointForecastUrl(Location location) {
        // When disabled, the whole address collapses to forecastHost followed by /test_error, with
        // no coordinates. Otherwise FcstType is json or dwml.
        return disableForecastPoints ? forecastHost + error(true) : mapClick(location, useJsonFormat ? "json" : "dwml");
    }

    /** The digital (hourly) forecast, in the format useDigitalJson selects. */
    public static String digitalForecastUrl(Location location) {
        // No disable flag applies. HistoryLoader parses the digitalDWML form.
        return mapClick(location, useDigitalJson ? "digitalJSON" : "digitalDWML");
    }

    /** The older hazard page, keyed by forecast zone, county and fire weather zone. */
    public static String oldHazardUrl(String zone, String county, String fireZone) {
        // AddressFormatter.parseForecast calls this only when all three ids are non-null. The
        // query ends in a trailing &.
        return forecastHost + "/showsigwx.php?warnzone=" + zone + "&warncounty=" + county + "&firewxzone=" + fireZone + "&";
    }

    public static String afdProductUrl(String office) {
        return forecastHost + "/product.php?site=NWS&issuedby=" + office.toUpperCase(Locale.US) + "&product=AFD&format=txt";
    }

    public static String currentObsXmlUrl(String stationId) {
        return forecastHost + error(disableCurrentObsXml) + "/xml/current_obs/" + stationId + ".xml";
    }

    public static String pingUrl() {
        return noaaWeatherHost + "/ping";
    }

    // aviationweather.gov

    public static String metarUrl(String stationId, String format) {
        return aviationHost + "/api/data/metar?ids=" + stationId + "&format=" + format;
    }

    // Synoptic

    public static String synopticLatestUrl(String stationId) {
        // units=english is sent on every Synoptic observation request in this class.
        return synopticStart() + "latest?token=" + synopticApiToken + "&stid=" + stationId + "&units=english";
    }

    public static String synopticNearestTimeUrl(String stationId) {
        return synopticStart() + "nearesttime?token=" + synopticApiToken + "&stid=" + stationId + "&within=120&units=english";
    }

    public static String synopticLatestNearbyUrl(Location location) {
        // The radius joins the four-decimal coordinates with 30, as in 35.4679,-97.5123,30, and
        // limit=20 caps the station count.
        return synopticStart() + "latest?token=" + synopticApiToken + "&radius=" + coordinates(location) + ",30&limit=20&units=english" + networks();
    }

    /** Metadata (no observations) of the stations near the location. */
    public static String tideMetadataUrl(Location location) {
        // This uses the same radius, limit and networks option as the nearby-latest request, but
        // calls the Synoptic metadata endpoint with status=active.
        return synopticStart() + "metadata?token=" + synopticApiToken + "&radius=" + coordinates(location) + ",30&limit=20&status=active" + networks();
    }

    /**
     * Each element of the raw List is cast to Station, so any other element type throws
     * ClassCastException. Ids are joined by commas, so stations A and B give stid=A,B, and an
     * empty list gives an empty stid.
     */
    public static String stationsLatestUrl(List stations) {
        StringBuilder ids = new StringBuilder();
        for (Object station : stations) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(((Station) station).getId());
        }
        return synopticStart() + "latest?token=" + synopticApiToken + "&stid=" + ids + "&units=english";
    }

    // pages the menu opens

    public static String defaultForecastUrl(Location location) {
        // These menu pages use forecastHost directly rather than forecastBaseUrl or
        // mapClickFormat. They print coordinates in full double form.
        return forecastHost + "/MapClick.php?lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
    }

    public static String pointMapUrl(Location location) {
        return forecastHost + "/MapClick.php?lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&site=all&smap=1";
    }

    public static String graphicalForecastUrl(Location location) {
        return forecastHost + "/MapClick.php?lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&FcstType=graphical";
    }

    public static String mapClickGraphicalUrl(Location location) {
        // This asks MapClick for FcstType=digital.
        return forecastHost + "/MapClick.php?lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&FcstType=digital";
    }

    public static String fwfProductUrl(String office) {
        return forecastHost + "/product.php?site=NWS&issuedby=" + office.toUpperCase(Locale.US) + "&product=FWF";
    }

    public static String cliProductsUrl(String office) {
        return forecastHost + "/product.php?site=NWS&issuedby=" + office.toUpperCase(Locale.US) + "&product=CLI";
    }

    public static String weatherStoryUrl(String office) {
        // office goes in as given, without the upper-casing the product pages apply.
        return webHost + "/" + office + "/weatherstory";
    }

    public static String wpcForecastMapUrl() {
        return wpcHost + "/national_forecast/natfcst.php";
    }

    public static String tideStationsNearbyUrl(Location location) {
        // This uses the tides API host with a fixed radius=50 around the location.
        return tidesApiHost + "/mdapi/prod/webapi/tidepredstations.json?lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&radius=50";
    }

    public static String tidePredictionPageUrl(String stationId) {
        // The station id is appended as given to the tides web page.
        return tidesWebHost + "/noaatidepredictions.html?id=" + stationId;
    }
}
