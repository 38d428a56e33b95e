package com.solriria.weatherhere.model;

/**
 * One hour of forecast: from the hourly forecast (text wind, icon and conditions) or from the grid
 * data (numbers). Temperatures are in Fahrenheit, speeds in mph, amounts in inches.
 */
public class Period {
    /** ISO 8601 start, "2024-05-01T14:00:00-05:00". */
    public String startTime;
    public double temperature = Double.NaN;

    // hourly forecast
    public String windSpeedText;
    public String windDirectionText;
    public String icon;
    public String conditions;

    // grid data
    public double windSpeed = Double.NaN;
    public double windDirection = Double.NaN;
    public double windGust = Double.NaN;
    public double precipChance = Double.NaN;
    public double precipAmount = Double.NaN;
    public double dewpoint = Double.NaN;
    public double skyCover = Double.NaN;
    public double humidity = Double.NaN;
}
