/*
 * Turns a JSON forecast string into a Forecast on a background thread, then posts the caller's
 * Runnable back through a Handler. loadJson pulls four sub-objects from the root and hands them to
 * the package-level parse methods, which simply delegate to the private apply methods. Periods,
 * creation date and hazard zones are parsed in that order. Current observations are parsed only
 * when the Forecast has no station yet and the load is not minimal. Each apply method catches its
 * own exceptions, so one failing section leaves the results of the others in place.
 */
package app.forecast.loader;

import android.os.Handler;
import android.util.Log;

import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import weather.util.DateUtils;
import weather.util.GeoMath;
import weather.util.TextHelper;
import weather.util.UnitConverter;

public abstract class LegacyJsonForecastLoader
{

	/**
	 * Package-level entry point kept separate from the private implementation; the three methods
	 * that follow have the same shape.
	 */
	static void parseForecast(Forecast mForecast, JSONObject mainObject, JSONObject location, JSONObject currentobservation, JSONObject time,
			JSONObject data)
	{
		applyForecast(mForecast, mainObject, location, currentobservation, time, data);
	}

	static void parseHazards(Forecast mForecast, JSONObject data)
	{
		applyHazards(mForecast, data);
	}

	static void parseObservations(Forecast mForecast, JSONObject currentobservation)
	{
		applyObservations(mForecast, currentobservation);
	}

	static void parseCreationDate(Forecast mForecast, JSONObject mainObject)
	{
		applyCreationDate(mForecast, mainObject);
	}

	/**
	 * Returns null, and logs, when the key is missing or the lookup fails, so callers must
	 * null-check rather than catch.
	 */
	private static String getString(JSONObject json, String name)
	{
		String value = null;
		try {
			value = json.getString(name);
		} catch (Exception e) {
			Log.d("LegacyForecastLoaderJsn", "getValue: " + e.getMessage());
		}

		return value;
	}

	/**
	 * All-or-nothing: if the key is missing, is not an array, or any element fails, the whole
	 * result is null and never a partial array.
	 */
	private static String[] getStringArray(JSONObject json, String name)
	{
		String[] value = null;
		try {
			JSONArray jsonArray = json.getJSONArray(name);
			value = new String[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++)
			{
				value[i] = jsonArray.getString(i);
			}

		} catch (Exception e) {
			Log.d("LegacyForecastLoaderJsn", "getValues: " + e.getMessage());
			value = null;
		}

		return value;
	}

	/**
	 * Accepts only non-null text that has no "NULL" marker and contains a dot, e.g. "sct.png"
	 * passes but "NA" fails.
	 */
	private static boolean isUsableValue(String value)
	{
		return value != null && !value.contains("NULL") && value.contains(".");
	}

	public static void loadJson(final Forecast mForecast, final String jsonString, final Runnable mRunnable, final boolean isMinimalLoad)
	{
		// Built on the calling thread, so mRunnable later runs on that thread's Looper; a thread
		// without a Looper throws here, before any work starts.
		final Handler mHandler = new Handler();

		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					String nJsonString = jsonString.replaceAll("&amp;", "&");
					JSONObject mainObject = new JSONObject(nJsonString);
					// A missing one of these four objects throws at once and skips all parsing,
					// but the callback below is still posted.
					JSONObject location = mainObject.getJSONObject("location");
					JSONObject currentobservation = mainObject.getJSONObject("currentobservation");
					JSONObject time = mainObject.getJSONObject("time");
					JSONObject data = mainObject.getJSONObject("data");

					parseForecast(mForecast, mainObject, location, currentobservation, time, data);
					parseCreationDate(mForecast, mainObject);
					parseHazards(mForecast, data);

					if (!mForecast.hasStation() && !isMinimalLoad)
						parseObservations(mForecast, currentobservation);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Reached on success and on failure alike, so the caller is always notified
				// exactly once.
				mHandler.post(mRunnable);
			}
		}).start();
	}

	private static void applyForecast(Forecast mForecast, JSONObject mainObject, JSONObject location, JSONObject currentobservation, JSONObject time,
			JSONObject data)
	{
		try
		{
			ForecastData forecastData = new ForecastData();

			forecastData.credit = getString(mainObject, "credit");

			forecastData.office = getString(location, "wfo");
			if (forecastData.office != null)
				forecastData.office = forecastData.office.toLowerCase();

			forecastData.description = getString(location, "areaDescription");
			// turn a trailing "City ST" into "City, ST"
			if (forecastData.description != null && forecastData.description.length() > 4)
			{
				String areaDescriptionEnd = forecastData.description.substring(forecastData.description.length() - 4);
				// Example: "Smalltown KS" ends in "n KS", so it becomes "Smalltown" + "," + " KS"
				// = "Smalltown, KS"; "Smalltown, KS" ends in ", KS" and is left unchanged.
				if (areaDescriptionEnd.charAt(0) != ',' && areaDescriptionEnd.charAt(1) == ' ' && Character.isUpperCase(areaDescriptionEnd.charAt(2))
				        && Character.isUpperCase(areaDescriptionEnd.charAt(3)))
					forecastData.description = forecastData.description.substring(0, forecastData.description.length() - 3) + "," + areaDescriptionEnd.substring(1);
			}

			forecastData.elevation = getString(location, "elevation");
			forecastData.locationName = getString(currentobservation, "name");

			String[] tempLabels = getStringArray(time, "tempLabel");
			String[] temperatures = getStringArray(data, "temperature");

			if (tempLabels != null && temperatures != null)
			{
				// Each temperature is matched to the label at the same index, so temperatures must
				// be at least as long as tempLabels; otherwise the index error is caught below and
				// applyParsedData is never reached.
				int numLow = Collections.frequency(Arrays.asList(tempLabels), "Low");
				int numHigh = Collections.frequency(Arrays.asList(tempLabels), "High");

				forecastData.lowTemps = new String[numLow];
				forecastData.highTemps = new String[numHigh];

				for (int i = 0, l = 0, h = 0; i < tempLabels.length; i++)
				{
					if (tempLabels[i].equals("Low"))
					{
						forecastData.lowTemps[l] = temperatures[i];
						l++;
					}
					else if (tempLabels[i].equals("High"))
					{
						forecastData.highTemps[h] = temperatures[i];
						h++;
					}
				}

				// An empty tempLabels array throws here. For labels [Low, High, Low, High],
				// isDayFirst is false and day names come from period indices 1, 3, 5 and so on;
				// when it is true they come from 0, 2, 4.
				boolean isDayFirst = tempLabels[0].equals("High");

				forecastData.periodNames = getStringArray(time, "startPeriodName");
				forecastData.dayPeriodNames = new String[numHigh];
				for (int i = 0; i < forecastData.dayPeriodNames.length; i++)
				{
					// The day names are taken before removeDatePeriods runs, so the indices still
					// line up with tempLabels; reversing these steps would shift them.
					forecastData.dayPeriodNames[i] = forecastData.periodNames[i * 2 + (isDayFirst ? 0 : 1)];
				}

				forecastData.periodNames = removeDatePeriods(forecastData.periodNames);
				forecastData.dayPeriodNames = removeDatePeriods(forecastData.dayPeriodNames);

				forecastData.periodNames = replaceColonsWithSpaces(forecastData.periodNames);
				forecastData.dayPeriodNames = replaceColonsWithSpaces(forecastData.dayPeriodNames);

				forecastData.precipChances = getStringArray(data, "pop");
				forecastData.weather = getStringArray(data, "weather");
				forecastData.text = getStringArray(data, "text");
				forecastData.iconLinks = getStringArray(data, "iconLink");

				// Only reached when both the label and temperature arrays exist; otherwise the
				// Forecast keeps its previous period data.
				mForecast.applyParsedData(forecastData);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void applyHazards(Forecast mForecast, JSONObject data)
	{
		try
		{
			String[] hazardUrlArr = getStringArray(data, "hazardUrl");
			if (hazardUrlArr != null && hazardUrlArr.length > 0)
			{
				// Only the first URL is used, upgraded to https. Each zone value is the text after
				// its query key up to the next '&', e.g. "warnzone=Z1&x" yields "Z1".
				String hazardUrl = hazardUrlArr[0].replace("http:", "https:");
				Log.d("LegacyForecastLoaderJsn", "parseHazards: " + hazardUrl);
				mForecast.setOldHazardUrl(hazardUrl);
				mForecast.setForecastZone(TextHelper.substringBetweenFrom(hazardUrl, "warnzone=", "&", 0));
				mForecast.setCounty(TextHelper.substringBetweenFrom(hazardUrl, "warncounty=", "&", 0));
				mForecast.setFireWeatherZone(TextHelper.substringBetweenFrom(hazardUrl, "firewxzone=", "&", 0));
			}
		}
		catch (Exception e)
		{
			Log.d("LegacyForecastLoaderJsn", "Error loading hazard data from xml");
			e.printStackTrace();
		}
	}

	private static void applyObservations(Forecast mForecast, JSONObject currentobservation)
	{
		try
		{
			// The station is attached before its fields are filled, so a failure part-way leaves a
			// partly populated station on the Forecast.
			Station mStation = new Station();
			Observations mObservations = new Observations();
			mStation.setObservations(mObservations);
			mForecast.setStation(mStation);

			mObservations.setStationId("Forecast JSON");

			String dateString = getString(currentobservation, "Date");
			if (dateString != null)
			{
				// The feed date carries no year, so the current year is appended before it is
				// parsed with the input format.
				int year = Calendar.getInstance().get(Calendar.YEAR);
				Date date = DateUtils.getInputDateFormat().parse(dateString + " " + year);
				if (date != null)
					mObservations.setTimeStamp(DateUtils.getTimeStampFormat().format(date));
			}

			Log.d("LegacyForecastLoaderJsn", "parseObservations: " + mObservations.getTimeStamp());
			String temp = getString(currentobservation, "Temp");
			if (TextHelper.isPresent(temp))
				mObservations.setTemperature(GeoMath.parseDoubleOrNaN(TextHelper.keepNumericChars(temp)));

			mObservations.setText(getString(currentobservation, "Weather"));

			String icon = getString(currentobservation, "Weatherimage");
			// Falls back to an icon derived from the weather text when the feed image is unusable;
			// the second check still refuses to overwrite an icon that already has a URL.
			if (!mObservations.getIcon().hasUrl() && isUsableValue(icon))
				mObservations.getIcon().setUrl(icon);
			else
			{
				icon = Icon.iconFromDescription(mObservations.getText());
				if (!mObservations.getIcon().hasUrl() && isUsableValue(icon))
					mObservations.getIcon().setUrl(icon);
			}

			String wind = getString(currentobservation, "Winds");
			if (TextHelper.isPresent(wind))
			{
				// For a value containing both "G" and "MPH", the speed comes from the part before
				// "G" and the gust from the part starting at "G"; other values are passed whole to
				// keepNumericChars.
				if (wind.contains("G") && wind.contains("MPH"))
					mObservations.setWindSpeed(GeoMath.parseDoubleOrNaN(TextHelper.keepNumericChars(wind.substring(0, wind.indexOf("G")))));
				else
					mObservations.setWindSpeed(GeoMath.parseDoubleOrNaN(TextHelper.keepNumericChars(wind)));
			}

			wind = getString(currentobservation, "Gust");
			if (TextHelper.isPresent(wind))
			{
				if (wind.contains("G") && wind.contains("MPH"))
					mObservations.setWindGust(GeoMath.parseDoubleOrNaN(TextHelper.keepNumericChars(wind.substring(wind.indexOf("G")))));
				else
					mObservations.setWindGust(GeoMath.parseDoubleOrNaN(TextHelper.keepNumericChars(wind)));
			}

			// Wind direction is parsed as a plain number, with no compass-name handling.
			wind = getString(currentobservation, "Windd");
			if (TextHelper.isPresent(wind))
				mObservations.setWindDirection(GeoMath.parseDoubleOrNaN(wind));

			mStation.setId(getString(currentobservation, "id"));
			mStation.setName(getString(currentobservation, "name"));
			mStation.setLatitude(GeoMath.parseDoubleOrNaN(getString(currentobservation, "latitude")));
			mStation.setLongitude(GeoMath.parseDoubleOrNaN(getString(currentobservation, "longitude")));
			mStation.setElevation(GeoMath.parseDoubleOrNaN(getString(currentobservation, "elev")));

			// Double.parseDouble throws on text it cannot read, which skips every later field
			// through the catch at the end.
			String text = getString(currentobservation, "Dewp");
			if (TextHelper.isPresent(text))
				mObservations.setDewpoint(Double.parseDouble(TextHelper.parseNumber(text)));

			text = getString(currentobservation, "Relh");
			if (TextHelper.isPresent(text))
				mObservations.setRelativeHumidity(Double.parseDouble(TextHelper.parseNumber(text)));

			// Altimeter is converted from millibars; SLP is read only when Altimeter is absent,
			// and it is stored without conversion.
			text = getString(currentobservation, "Altimeter");
			if (TextHelper.isPresent(text))
				mObservations.setBarometricPressure(UnitConverter.millibarsToInchesHg(Double.parseDouble(TextHelper.parseNumber(text))));
			else
			{
				text = getString(currentobservation, "SLP");
				if (TextHelper.isPresent(text))
					mObservations.setBarometricPressure(Double.parseDouble(TextHelper.parseNumber(text)));
			}

			text = getString(currentobservation, "Visibility");
			if (TextHelper.isPresent(text))
				mObservations.setVisibility(UnitConverter.milesToFeet(Double.parseDouble(TextHelper.parseNumber(text))));
		}
		catch (Exception e)
		{
			// The exception is logged without a stack trace, and fields set before the failure
			// stay set.
			Log.d("LegacyForecastLoaderJsn", "Error loading current conditions from xml");
		}
	}

	private static void applyCreationDate(Forecast mForecast, JSONObject mainObject)
	{
		try
		{
			// The raw creationDate string, possibly null, is handed to Forecast.parseZoneOffset.
			mForecast.parseZoneOffset(getString(mainObject, "creationDate"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Edits the array in place and returns the same array; null elements are skipped.
	 */
	private static String[] replaceColonsWithSpaces(String[] periodNames)
	{
		if (periodNames == null)
			return null;
		for (int i = 0; i < periodNames.length; i++)
		{
			if (periodNames[i] != null && periodNames[i].contains(":"))
				periodNames[i] = periodNames[i].replace(":", " ");
		}
		return periodNames;
	}

	/**
	 * Keeps, in order, the entries that do not start with "20", compacting them at the front of r
	 * and copying them to a trimmed array. ["Tonight", "20x", "Monday"] gives ["Tonight",
	 * "Monday"]. If no entry is kept, the original, unfiltered array is returned; a null element
	 * throws.
	 */
	private static String[] removeDatePeriods(String[] r)
	{
		if (r == null)
			return null;
		int count = 0;
		for (int i = 0; i < r.length; i++)
		{
			if (!r[i].startsWith("20"))
			{
				r[count] = r[i];
				count++;
			}
		}
		if (count < 1)
			return r;
		String[] rtn = new String[count];
		System.arraycopy(r, 0, rtn, 0, count);
		return rtn;
	}

}
