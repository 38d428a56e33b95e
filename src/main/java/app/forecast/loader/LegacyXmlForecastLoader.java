/*
 * Turns a forecast XML string into a Forecast. loadXml first finds three time-layout keys by plain
 * string search on the calling thread, and if that fails it posts the callback without starting a
 * thread. Otherwise a background thread parses the text into a DOM with ampersands masked, then
 * stores the keys in static fields and runs applyDocument while holding the class lock, because
 * those statics are shared by every load. applyDocument fills periods, the zone offset and the
 * hazard zones. Only when the Forecast has no station and the load is not minimal does it also
 * build a station from current observations. Each section has its own try, and the callback is
 * always posted.
 */
package app.forecast.loader;

import android.os.Handler;
import android.util.Log;

import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import weather.util.DomReader;
import weather.util.GeoMath;
import weather.util.TextHelper;
import weather.util.UnitConverter;

public abstract class LegacyXmlForecastLoader
{

	/**
	 * Package-level entry point; it must run while the static period names are set, which loadXml
	 * guarantees under the class lock.
	 */
	static void parseDocument(Document dwmlDoc, Forecast mForecast, String httpData, boolean isMinimalLoad)
	{
		applyDocument(dwmlDoc, mForecast, httpData, isMinimalLoad);
	}

	/**
	 * Integer mean of the parsed entries, e.g. ["60", "71"] gives 131 / 2 = 65. An empty array
	 * divides by zero and a non-integer entry throws; the caller catches both.
	 */
	private static int averageHour(String[] timePeriodArray)
	{
		int avg = 0;
		for (String t : timePeriodArray)
			avg += Integer.parseInt(t);
		return avg / timePeriodArray.length;
	}

	/**
	 * Written by loadXml and read, or swapped, by applyDocument, all under the class lock; outside
	 * that locked call they hold whatever the last load left.
	 */
	private static String minTempPeriodName;
	private static String maxTempPeriodName;
	private static String precipPeriodName;

	/**
	 * Needs a "/" that is not the final character, a dot, and no "NULL" marker, e.g. "a/b.png"
	 * passes while "a/" and "b.png" fail.
	 */
	private static boolean isUsableSlashValue(String value)
	{
		return value != null && !value.contains("NULL") && value.contains("/") && !value.endsWith("/") && value.contains(".");
	}

	public static void loadXml(final Forecast mForecast, final String httpData, final Runnable mRunnable, final boolean isMinimalLoad)
	{
		final Handler mHandler = new Handler();
		final String precipName;
		final String maxName;
		final String minName;

		try
		{
			// The +1 skips the '>', so the precipitation key runs from "k-p12h-n" up to the next
			// '<'. The two temperature keys are the last "k-p24h-n" before each series label,
			// taken up to the next double quote (char 34). A missing marker gives -1 and a
			// substring exception.
			int tempIndex = httpData.indexOf(">k-p12h-n");
			precipName = httpData.substring(tempIndex + 1, httpData.indexOf(('<'), tempIndex));
			tempIndex = httpData.substring(0, httpData.indexOf("Daily Maximum Temperature")).lastIndexOf("k-p24h-n");
			maxName = httpData.substring(tempIndex, httpData.indexOf((char) 34, tempIndex));
			tempIndex = httpData.substring(0, httpData.indexOf("Daily Minimum Temperature")).lastIndexOf("k-p24h-n");
			minName = httpData.substring(tempIndex, httpData.indexOf((char) 34, tempIndex));
		}
		catch (Exception e)
		{
			Log.d("LegacyForecastLoaderXML", "failed to get period names, can't parse XML");
			e.printStackTrace();
			// The callback is still posted so the caller is not left waiting, even though nothing
			// was parsed.
			mHandler.post(mRunnable);
			return;
		}

		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					// protect ampersands from the XML parser; restored after parsing
					String nDate = httpData.replaceAll("&amp;", "replacedAmpersand");
					// Bare " & " would also break the parser, so it gets the same placeholder.
					nDate = nDate.replaceAll(" & ", " replacedAmpersand ");
					StringReader sReader = new StringReader(nDate);
					Document doc = db.parse(new InputSource(sReader));
					sReader.close();
					// The static names and the parse are set and run as one locked unit, so two
					// concurrent loads cannot mix their layout keys.
					synchronized (LegacyXmlForecastLoader.class)
					{
						precipPeriodName = precipName;
						maxTempPeriodName = maxName;
						minTempPeriodName = minName;
						parseDocument(doc, mForecast, httpData, isMinimalLoad);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				mHandler.post(mRunnable);
			}
		}).start();
	}

	public static void logHazardUrl(String hazardUrl)
	{
		Log.d("LegacyForecastLoaderXML", "item - " + hazardUrl);
	}

	private static void applyDocument(Document dwmlDoc, Forecast mForecast, String httpData, boolean isMinimalLoad)
	{
		DomReader mDomReader = new DomReader(dwmlDoc);
		try
		{
			ForecastData forecastData = new ForecastData();

			forecastData.description = mDomReader.getText("description");
			forecastData.locationName = mDomReader.getText("area-description");
			forecastData.credit = mDomReader.getText("credit"); // Credit
			forecastData.elevation = mDomReader.getText("height");
			// The office is read from the raw text between dataSource=" and "Netcdf", not from the
			// DOM.
			forecastData.office = TextHelper.substringBetweenFrom(httpData, "dataSource=\"", "Netcdf", 0);

			forecastData.lowTemps = mDomReader.getValues("Daily Minimum Temperature");
			forecastData.highTemps = mDomReader.getValues("Daily Maximum Temperature");
			try
			{
				// swap when the minimum series averages higher than the maximum series
				if (averageHour(forecastData.lowTemps) > averageHour(forecastData.highTemps))
				{
					// The layout keys are swapped along with the series, so day names below follow
					// whichever series ends up as the highs.
					String tmp = maxTempPeriodName;
					maxTempPeriodName = minTempPeriodName;
					minTempPeriodName = tmp;
					String[] tmpStr = forecastData.highTemps;
					forecastData.highTemps = forecastData.lowTemps;
					forecastData.lowTemps = tmpStr;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// All periods follow the precipitation layout, and day periods follow the
			// maximum-temperature layout, possibly swapped above.
			forecastData.periodNames = removeDatePeriodsFromArray(mDomReader.getValues(precipPeriodName));
			forecastData.dayPeriodNames = removeDatePeriodsFromArray(mDomReader.getValues(maxTempPeriodName));

			forecastData.periodNames = replaceColonsInArray(forecastData.periodNames);
			forecastData.dayPeriodNames = replaceColonsInArray(forecastData.dayPeriodNames);

			forecastData.precipChances = mDomReader.getValues("12 Hourly Probability of Precipitation");
			forecastData.weather = mDomReader.getValues("Weather Type, Coverage, Intensity");
			// Both spellings of the weather label are tried; the same fallback is used for the
			// icon label below.
			if (forecastData.weather == null)
				forecastData.weather = mDomReader.getValues("Weather Type, Coverage, and Intensity");

			forecastData.text = mDomReader.getValues("Text Forecast");
			forecastData.iconLinks = mDomReader.getValues("Conditions Icon");
			if (forecastData.iconLinks == null)
				forecastData.iconLinks = mDomReader.getValues("Conditions Icons");

			// The placeholder is restored here only in the icon links; the hazard URL and station
			// name are restored where they are read.
			if (forecastData.iconLinks != null && forecastData.iconLinks.length > 0)
				for (int i = 0; i < forecastData.iconLinks.length; i++)
					forecastData.iconLinks[i] = forecastData.iconLinks[i].replaceAll("replacedAmpersand", "&");
			mForecast.applyParsedData(forecastData);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			// Runs even when the forecast block failed, since it has its own try.
			mForecast.parseZoneOffset(mDomReader.getText("start-valid-time"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			String hazardUrl = mDomReader.getText("hazardTextURL");
			// A missing hazard URL stays null and is still logged and stored.
			if (hazardUrl != null)
				hazardUrl = hazardUrl.replace("replacedAmpersand", "&").replace("http:", "https:");
			logHazardUrl(hazardUrl);
			mForecast.setOldHazardUrl(hazardUrl);
			mForecast.setForecastZone(TextHelper.substringBetweenFrom(hazardUrl, "warnzone=", "&", 0));
			mForecast.setCounty(TextHelper.substringBetweenFrom(hazardUrl, "warncounty=", "&", 0));
			mForecast.setFireWeatherZone(TextHelper.substringBetweenFrom(hazardUrl, "firewxzone=", "&", 0));
		}
		catch (Exception e)
		{
			Log.d("LegacyForecastLoaderXML", "Error loading hazard data from xml");
			e.printStackTrace();
		}

		// Observations are built only for a Forecast without a station and only on a full load.
		if (mForecast.hasStation() || isMinimalLoad)
			return;

		try
		{
			Station mStation = new Station();
			Observations mObservations = new Observations();
			mStation.setObservations(mObservations);
			mForecast.setStation(mStation);

			mObservations.setStationId("Forecast DWML");
			String time = mDomReader.getValue("current");
			mObservations.setTimeStamp(time);
			Log.d("LegacyForecastLoaderXML", "parseDocument: " + time);
			time = mDomReader.getValue("apparent");
			// The value is cut at "<units>"; if that text is absent, indexOf returns -1, the
			// substring throws, and the remaining observation fields are skipped.
			time = time.substring(0, time.indexOf("<units>"));
			if (TextHelper.isPresent(time))
				mObservations.setTemperature(GeoMath.parseDoubleOrNaN(TextHelper.keepNumericChars(time)));

			// The summary is taken from the raw text, searching only after the
			// current-observations marker so forecast entries are not picked up.
			mObservations.setText(TextHelper.substringBetweenAfter(httpData, "<weather-conditions weather-summary=\"", "\"",
					"<data type=\"current observations\">"));
			time = mDomReader.getValue("conditions-icon");
			if (!mObservations.getIcon().hasUrl() && isUsableSlashValue(time))
			{
				mObservations.getIcon().setUrl(time);
			}
			else
			{
				time = Icon.iconFromDescription(mObservations.getText());
				if (!mObservations.getIcon().hasUrl() && isUsableSlashValue(time))
				{
					mObservations.getIcon().setUrl(time);
				}
			}
			String tempString = mDomReader.getValue("sustained");
			if (TextHelper.isPresent(tempString))
			{
				// A value with "G" and "MPH" is treated as mph already; any other value is
				// converted from knots, unlike the JSON loader.
				if (tempString.contains("G") && tempString.contains("MPH"))
					mObservations.setWindSpeed(GeoMath.parseDoubleOrNaN(TextHelper.keepNumericChars(tempString.substring(0, tempString.indexOf("G")))));
				else
					mObservations.setWindSpeed(UnitConverter.knotsToMph(GeoMath.parseDoubleOrNaN(TextHelper.keepNumericChars(tempString))));
			}
			mStation.setName(mDomReader.getValue("area-description").replace("replacedAmpersand", "&"));
			// Both coordinates are searched for after the current-observations marker, so they
			// come from the observation point.
			String latitude = TextHelper.substringBetweenAfter(httpData, "<point latitude=\"", "\"", "<data type=\"current observations\">");
			String longitude = TextHelper.substringBetweenAfter(httpData, "longitude=\"", "\"", "<data type=\"current observations\">");
			mStation.setLatitude(GeoMath.parseDoubleOrNaN(latitude));
			mStation.setLongitude(GeoMath.parseDoubleOrNaN(longitude));
			time = mDomReader.getValue("dew point");
			if (TextHelper.isPresent(time))
				mObservations.setDewpoint(Double.parseDouble(TextHelper.parseNumber(time)));

			time = mDomReader.getValue("humidity");
			if (TextHelper.isPresent(time))
				mObservations.setRelativeHumidity(Double.parseDouble(TextHelper.parseNumber(time)));

			time = mDomReader.getValue("pressure");
			// Pressure is stored as read, without the millibar conversion the JSON loader applies
			// to Altimeter.
			if (TextHelper.isPresent(time))
				mObservations.setBarometricPressure(Double.parseDouble(TextHelper.parseNumber(time)));

			time = mDomReader.getValue("direction");
			if (TextHelper.isPresent(time))
			{
				// A value mentioning degrees is read as a number; anything else is treated as a
				// compass name and converted.
				if (time.toLowerCase().contains("degree"))
					mObservations.setWindDirection(GeoMath.parseDoubleOrNaN(TextHelper.keepNumericChars(time)));
				else
					mObservations.setWindDirection(UnitConverter.compassToDegrees(time));

			}

			time = mDomReader.getValue("gust");
			if (TextHelper.isPresent(time))
			{
				if (time.contains("G") && time.contains("MPH"))
					mObservations.setWindGust(GeoMath.parseDoubleOrNaN(TextHelper.keepNumericChars(time.substring(time.indexOf("G")))));
				else
					mObservations.setWindGust(UnitConverter.knotsToMph(GeoMath.parseDoubleOrNaN(TextHelper.keepNumericChars(time))));
			}

			time = mDomReader.getValue("visibility");
			if (TextHelper.isPresent(time))
				mObservations.setVisibility(UnitConverter.milesToFeet(Double.parseDouble(TextHelper.parseNumber(time))));

		}
		catch (Exception e)
		{
			// Logged without a stack trace; fields set before the failure, including the attached
			// station, remain.
			Log.d("LegacyForecastLoaderXML", "Error loading current conditions from xml");
		}
	}

	/**
	 * Edits the array in place and returns the same array; null elements are skipped.
	 */
	private static String[] replaceColonsInArray(String[] periodNames)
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
	 * Drops entries starting with "20" by compacting in place, so the argument array is changed
	 * too. If nothing is kept, the original array is returned unfiltered, and a null element
	 * throws.
	 */
	private static String[] removeDatePeriodsFromArray(String[] r)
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
