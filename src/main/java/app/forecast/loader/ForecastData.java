package app.forecast.loader;

/**
 * What a legacy point forecast (JSON or DWML XML) holds, as the loaders read it, before
 * Forecast.applyParsedData merges it in. Period arrays run in forecast order.
 */
public class ForecastData {
    /** Address of the issuing office's page. */
    public String credit;
    /** Forecast office id, lower case. */
    public String office;
    /** "City, ST" of the forecast point. */
    public String description;
    /** Name of the area, ending in the state code. */
    public String locationName;
    public String elevation;
    public String[] lowTemps;
    public String[] highTemps;
    /** Names of all periods, day and night. */
    public String[] periodNames;
    /** Names of the daytime periods. */
    public String[] dayPeriodNames;
    public String[] precipChances;
    /** Short description of each period. */
    public String[] weather;
    /** Long text of each period. */
    public String[] text;
    public String[] iconLinks;
}
