/*
 * Turns search-box text into a location and feeds autocomplete suggestions. findLocation first
 * runs debug commands that edit preferences, then tries to parse coordinates, then the Android
 * Geocoder on a background thread keeping the first US address, and finally a geonames page
 * scrape; each path stores lastLocation and posts onSuccess or onFailure on a handler bound to the
 * caller's thread, so callers read getLocation inside those callbacks. SuggestionAdapter filters
 * typed text into suggestions from the source the static settings pick, each carrying a reference
 * ("GPS…", "magicKey=…" or a Google reference) that geocodeMagicKey or geocodePlaceReference later
 * turn into a location. The public static source and host fields are shared by all instances.
 */
package com.solriria.weatherhere.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import app.io.IOManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import weather.util.TextHelper;

/**
 *  Customized to filter only US locations.
 *  
 **/
public class LocationSearch {

	/**  ************************************
	 *  Constants and settings to change:
	 */
	public static String googleSource = "google";
	public static String arcgisSource = "arcgis";
	public static String geobytesSource = "geobytes";
	public static String algoliaSource = "algolia";
	/**
	 * Used for text with no digit, and for all text when all three source settings are equal.
	 */
	public static String citySource = arcgisSource; // determines what source will be queried for city names
	/**
	 * Used for text made only of digits and shorter than six characters.
	 */
	public static String zipSource = arcgisSource; // determines what source will be queried for zip codes
	/**
	 * Used for text that has a digit but is not a short all-digit string.
	 */
	public static String otherSource = arcgisSource; // determines what source will be queried for all other locations
	/**
	 * Constraints shorter than this yield no results at all; the check uses the untrimmed length.
	 */
	public static long minQueryLength = 2;
	/**
	 * Hosts of the place services, settable so a run can point them elsewhere.
	 */
	public static String arcgisHost = "https://geocode.arcgis.com";
	public static String googleHost = "https://maps.googleapis.com";
	public static String geobytesHost = "http://gd.geobytes.com";
	public static String geonamesHost = "https://www.geonames.org";

	/**
	 * Written from background threads by the lookups and read through getLocation inside the
	 * success callbacks.
	 */
	private Location lastLocation; // holds the latest result and can be polled
									// at any time
	private List results; // temporarily holds results from the async
							// Geocoder query

	/*
	 * Add a new preference of the given type to the given store of
	 * SharedPreferences. Returns false if the store is null, the key is empty
	 * or the type is unknown.
	 */
	private boolean addPreference(String key, String type, String value,
			SharedPreferences settings) {
		// Each put uses its own editor and apply, so the write is queued rather than finished on
		// return; a value that fails Integer/Long/Float parsing throws instead of returning false,
		// and Boolean.parseBoolean turns anything but "true" into false.
		if ((settings != null) && (key.length() != 0)) {
			if (type.equals("String"))
				settings.edit().putString(key, value).apply();
			else if (type.equals("Boolean"))
				settings.edit().putBoolean(key, Boolean.parseBoolean(value))
						.apply();
			else if (type.equals("Int"))
				settings.edit().putInt(key, Integer.parseInt(value)).apply();
			else if (type.equals("Long"))
				settings.edit().putLong(key, Long.parseLong(value)).apply();
			else if (type.equals("Float"))
				settings.edit().putFloat(key, Float.parseFloat(value)).apply();
			else
				return false;

			Log.d("GeoCoder", "Adding preference: " + key);
			return true;
		} else
			return false;
	}

	/**
	 * Attempt to parse out both a latitude and longitude out of some user
	 * supplied text
	 * 
	 * Tries to interpret several different formats
	 * 
	 * @param input
	 *            the user entered string
	 * @return the parsed location, or null if the text could not be parsed
	 */
	public static Location parseCoordinates(String input) {
		try {
			// Reduces degree, minute and second marks to colons, e.g. 40°26'46"N 79°58'56"W
			// becomes 40:26:46: 79:58:56W; N and E become colons because north and east are
			// positive.
			input = input.toUpperCase(Locale.US).trim()
					.replace("\u00B0", ":")
					// Degree sign.
					.replace("D", ":").replace("'", ":").replace("\"", "")
					.replace("N", ":").replace("E", ":")
					// There are many apostrophes in unicode...
					.replace('\u2018', ':').replace('\u2019', ':')
					.replace('\u201C', ':').replace('\u201D', ':')
					.replace('\u2032', ':').replace('\u2033', ':');
			Log.d("GeoCoder", "converting " + input);

			// A comma always splits latitude from longitude, so "40.5, -74.2" works with any
			// spacing.
			int commaPos = input.indexOf(",");
			// if no comma, then also consider evenly spaced entries using a
			// space instead as one entry per coordinate
			if (commaPos < 0) {
				commaPos = input.indexOf(" ");
				// Without a comma there must be exactly one space, and not at the start: "40.5
				// -74.2" passes, "40 30 -74" returns null.
				if (!(commaPos > 0 && input.indexOf(" ", commaPos + 1) < 0))
					return null;
			}

			// All whitespace inside each half is removed, so "40 :26" becomes "40:26".
			String lat = input.substring(0, commaPos).replaceAll("\\s", "");
			String lng = input.substring(commaPos + 1).replaceAll("\\s", "");
			if ((lat.length() < 1) || (lng.length() < 1)) {
				return null;
			}

			// S and W become a leading minus, e.g. "33S" turns into "-33:" and then "-33" after
			// colon trimming.
			if (lat.contains("S")) {
				lat = "-" + lat.replace("S", ":");
			}
			if (lng.contains("W")) {
				lng = "-" + lng.replace("W", ":");
			}
			// Leading and trailing colons left by the replacements are stripped so
			// Location.convert sees forms such as "40:26:46" or "-79:58:56".
			while (lat.startsWith(":"))
				lat = lat.substring(1);
			while (lng.startsWith(":"))
				lng = lng.substring(1);
			while (lat.endsWith(":"))
				lat = lat.substring(0, lat.length() - 1);
			while (lng.endsWith(":"))
				lng = lng.substring(0, lng.length() - 1);

			// Location.convert throws on text it cannot read; the catch below turns that into a
			// null result.
			double tlat = Location.convert(lat);
			double tlng = Location.convert(lng);

			// if it got this far then you have your coordinates
			Log.d("GeoCoder", "converting to: " + tlat + ", " + tlng);

			return GeoLocator.createNamedLocation(tlat, tlng, "User Entered");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true only when the input is a recognised command that was applied; the two clear
	 * commands empty whole preference files.
	 */
	private boolean runDebugCommand(String input, Context context) {
		// special code for giving preference access:

		if (input.equals("clearSavedStations")) {
			context.getSharedPreferences("stationSettings", Context.MODE_PRIVATE).edit().clear()
					.apply();
			context.getSharedPreferences("stationSettingsSaved", Context.MODE_PRIVATE).edit()
					.clear().apply();
			return true;
		} else if (input.equals("clearAllSavedLocations")) {
			context.getSharedPreferences("locations", Context.MODE_PRIVATE).edit().clear()
					.apply();
			return true;
		} else if (input.startsWith("addPref ")) // store,key,type,value
		{
			// Skips the 8-character "addPref " prefix and needs exactly four comma fields, e.g.
			// "addPref default,units,String,metric"; a value with a comma is rejected.
			String rest = input.substring(8);
			if (rest.split(",").length != 4) {
				return false;
			} else {
				String objectName = rest.split(",")[0];
				String key = rest.split(",")[1];
				String type = rest.split(",")[2];
				String value = rest.split(",")[3];
				SharedPreferences settings = null;
				// Any store name outside this list leaves settings null, which makes addPreference
				// return false.
				if (objectName.equals("default"))
					settings = PreferenceManager.getDefaultSharedPreferences(context);
				else if (objectName.equals("hourlyFilters")
						|| objectName.equals("locations")
						|| objectName.equals("mapsSettings")
						|| objectName.equals("forecastSettings"))
					settings = context.getSharedPreferences(objectName,
							Context.MODE_PRIVATE);

				return addPreference(key, type, value, settings);
			}
		} else if (input.startsWith("setPref ")
				&& input.contains("=")) {
			// Stores are tried in this order and the first that already holds the key is written,
			// so a key present in several files changes only in the earliest.
			boolean candidateResult = false;
			// Iterate through all possible key/value stores:

			candidateResult = setPreferenceValue(input,
					PreferenceManager.getDefaultSharedPreferences(context));
			if (candidateResult == false)
				candidateResult = setPreferenceValue(input,
						context.getSharedPreferences("hourlyFilters", Context.MODE_PRIVATE));
			if (candidateResult == false)
				candidateResult = setPreferenceValue(input,
						context.getSharedPreferences("mapsSettings", Context.MODE_PRIVATE));
			if (candidateResult == false)
				candidateResult = setPreferenceValue(input,
						context.getSharedPreferences("forecastSettings", Context.MODE_PRIVATE));
			if (candidateResult == false)
				candidateResult = setPreferenceValue(input,
						context.getSharedPreferences("locations", Context.MODE_PRIVATE));

			return candidateResult;

		} else
			return false;

	}

	private boolean setPreferenceValue(String input, SharedPreferences settings) {
		// The key lies between the 8-character "setPref " prefix and the first "=": "setPref
		// units=metric" gives key "units" and value "metric".
		String key = input.substring(8, input.indexOf("="));
		if (!settings.contains(key))
			return false;

		// The stored value's current type decides how the new text is parsed; values of other
		// types, such as string sets, make this return false.
		Object object = settings.getAll().get(key);

		String value = input.substring(input.indexOf("=") + 1);

		if (object instanceof Boolean)
			settings.edit().putBoolean(key, Boolean.parseBoolean(value)).apply();
		else if (object instanceof String)
			settings.edit().putString(key, value).apply();
		else if (object instanceof Integer)
			settings.edit().putInt(key, Integer.parseInt(value)).apply();
		else if (object instanceof Long)
			settings.edit().putLong(key, Long.parseLong(value)).apply();
		else if (object instanceof Float)
			settings.edit().putFloat(key, Float.parseFloat(value)).apply();
		else
			return false;

		Log.d("GeoCoder", "Applying command: " + input);
		return true;

	}

	/**
	 * If encoding fails, the query goes into the URL unencoded; the fetch runs on a new thread and
	 * the results come back through the handler.
	 */
	private void runGeonamesLookup(String query, final Runnable onSuccess,
			final Runnable onFailure, final Handler handler) {
		try {
			query = URLEncoder.encode(query, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		final String url = geonamesHost + "/search.html?q=" + query + "&country=US";

		new Thread(
				new Runnable() {
					@Override
					public void run() {
						final String html = IOManager.fetchWebPage(url);
						if (html == null) {
							if (handler != null && onFailure != null)
								handler.post(onFailure);
							return;
						}

						// Missing or non-numeric latitude or longitude text makes the parse throw,
						// which posts onFailure.
						String latStr = TextHelper.extractTagText(html, "latitude");
						String lngStr = TextHelper.extractTagText(html, "longitude");

						try {
							double latitude = Double.parseDouble(latStr);
							double longitude = Double.parseDouble(lngStr);
							lastLocation = GeoLocator.createNamedLocation(
									latitude,
									longitude,
									"User Entered");
							if (handler != null && onSuccess != null)
								handler.post(onSuccess);
						} catch (Exception e) {
							e.printStackTrace();
							if (handler != null && onFailure != null)
								handler.post(onFailure);
						}

					}
				}).start();

	}

	/**
	 * Looks up a location for the text entered in the search box.
	 * 
	 * @param input
	 *            the user entered text
	 * @param onSuccess
	 *            operation to run when a location was found
	 * @param onFailure
	 *            operation to run if no location was found; without it the
	 *            geonames fallback is skipped
	 * @param tryParent
	 *            operation to run when the input was a debug command
	 * @param context
	 *            context for preferences and the Geocoder
	 */
	void findLocation(
		final String input,
		final Runnable onSuccess,
		final Runnable onFailure,
		final Runnable tryParent,
		Context context
	) {

		// Bound to the calling thread's looper; every callback below runs on that thread.
		final Handler handler = new Handler();

		// debug commands entered in the search box
		try {
			// Commands are checked before any lookup; one that throws, such as a non-numeric Int
			// value, is logged and the text goes on to be searched as a place.
			if (runDebugCommand(input, context)) {
				handler.post(tryParent);
				return;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

			
			// Coordinate text is resolved at once without any network use, but onSuccess is still
			// posted rather than run directly.
			lastLocation = parseCoordinates(input);
			if (lastLocation != null) {
				if (onSuccess != null)
					handler.post(onSuccess);

			} else if (context != null) {
				
				// When context is null and the text is not coordinates, neither callback runs.
				final Geocoder geocoder = new Geocoder(context);

				new Thread(
						new Runnable() {
							@Override
							public void run() {

								try {
									// Asks for at most five candidates; the first with country
									// code US and both coordinates wins, and non-US matches are
									// skipped.
									List found = geocoder.getFromLocationName(input, 5);
									results = found;
									if (found != null && found.size() > 0) {
										for (Object returnAddress : found) {
											if (returnAddress != null
													&& ((Address) returnAddress)
															.getCountryCode() != null
													&& ((Address) returnAddress)
															.getCountryCode().equals("US")
													&& ((Address) returnAddress).hasLatitude()
													&& ((Address) returnAddress).hasLongitude()) {
												lastLocation = GeoLocator
																.createNamedLocation(
																		((Address) returnAddress)
																				.getLatitude(),
																		((Address) returnAddress)
																				.getLongitude(),
																		"User Entered");
												if (handler != null && onSuccess != null)
													handler.post(onSuccess);
												return;
											}
										}
									}
								} catch (IOException e) {
									e.printStackTrace();
								}

								// fall back to a geonames lookup
								if (onFailure != null) {
									runGeonamesLookup(input, onSuccess,
											onFailure, handler);
								}

							}
						}).start();
				
			}

		}

	/**
	 * @return the location found or null if not found
	 */
	public Location getLocation() {

		return lastLocation;

	}

	
	/*  *********************************************************************
	 *  Resolving the reference of a selected suggestion to a location:
	 * *********************************************************************/
	void geocodeMagicKey(final String key, final Runnable onSuccess,
			final Runnable onFailure) {
		final Handler handler = new Handler();
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						try {
							final JSONObject json = IOManager
									.fetchJson(arcgisHost + "/arcgis/rest/services/World/GeocodeServer/find?f=json&magicKey="
											+ URLEncoder.encode(key, "utf8"), false);
							final JSONArray locations = json
									.getJSONArray("locations");
							for (int i = 0; i < locations.length(); i++) {
								final JSONObject location = locations
										.optJSONObject(i);
								if (location == null)
									continue;
								final JSONObject feature = location
										.optJSONObject("feature");
								if (feature == null)
									continue;
								final JSONObject geometry = feature
										.optJSONObject("geometry");
								if (geometry == null)
									continue;
								// ArcGIS geometry gives latitude as y and longitude as x.
								double latitude = geometry.getDouble("y");
								double longitude = geometry.getDouble("x");
								lastLocation = GeoLocator.createNamedLocation(
												latitude, longitude,
												"User Entered");
								handler.post(onSuccess);
								return;
							}
						} catch (Exception e) {
							Log.e("GeoCoder", "Error loading from magic key", e);
						}
						// Posted when the list has no usable entry or when the fetch or parsing
						// throws.
						handler.post(onFailure);
					}
				}).start();

	}

	/**
	 * Resolves a Google place reference through the Places details service, reading
	 * result.geometry.location; any exception posts onFailure.
	 */
	void geocodePlaceReference(final String reference,
			final Runnable onSuccess, final Runnable onFailure) {
		final Handler handler = new Handler();
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						try {
							final JSONObject json = IOManager
									.fetchJson(googleHost + "/maps/api/place/details/json?sensor=false&key=YOUR_GOOGLE_API_KEY&reference="
											+ URLEncoder.encode(reference,
													"utf8"), false);

							JSONObject geometry = json
									.getJSONObject("result")
									.getJSONObject("geometry")
									.getJSONObject("location");
							double latitude = geometry.getDouble("lat");
							double longitude = geometry.getDouble("lng");

							lastLocation = GeoLocator.createNamedLocation(latitude,
											longitude, "User Entered");

							handler.post(onSuccess);
							return;
						} catch (JSONException e) {
							Log.e("GeoCoder",
									"Error processing Places API URL", e);
						} catch (UnsupportedEncodingException e) {
							Log.e("GeoCoder", "Cannot process JSON results", e);
						} catch (Exception e) {
							Log.e("GeoCoder", "Error loading from ref", e);
						}
						handler.post(onFailure);
					}
				}).start();
	}


	/**
	 * Provides suggestions based on a given search prefix for the
	 * AutoCompleteTextView
	 * 
	 * The sources queried are chosen by the flags above.
	 *
	 */
	public static class SuggestionAdapter extends ArrayAdapter implements Filterable {

		/**
		 * text is what the dropdown shows; reference is what a selection is later resolved from.
		 */
		private static class Suggestion {
			private String text;
			private String reference;

		}

		/**
		 * Replaced whole by publishResults; it is never edited in place.
		 */
		private List suggestions = new ArrayList<Suggestion>();

		SuggestionAdapter(Context context, int resId) {
			super(context, resId);
		}

		/**
		 * Traced on sample text, assuming TextHelper.hasDigit reports a digit: "10001" goes to
		 * zipSource, "Route 66" to otherSource and "Boston" to citySource. When all three settings
		 * are equal, that one source is used for any text.
		 */
		private ArrayList suggestFromSources(String prefix) {
            
            if (citySource.equals(zipSource) && citySource.equals(otherSource))
            {
                Log.d("GeoCoder", "autocomplete: matching source - " + citySource);

                if (citySource.equals(googleSource)) {
                    return suggestGooglePlaces(prefix);
                } else if (citySource.equals(arcgisSource)) {
                    return suggestArcGis(prefix);
                } else if (citySource.equals(algoliaSource)) {
                    return suggestAlgolia(prefix);
                } else if (citySource.equals(geobytesSource)) {
                    return suggestGeobytes(prefix);
                }
            }
            
			// User could be typing anything !
			if (TextHelper.hasDigit(prefix)) {
				// It is probably an input of some kind of numerical value
				if (TextUtils.isDigitsOnly(prefix) && prefix.length() < 6) {
					// These are user entered zip codes
					Log.d("GeoCoder", "autocomplete: zip code - " + prefix);
					if (zipSource.equals(googleSource))
						return suggestGooglePlaces(prefix);
					else if (zipSource.equals(arcgisSource))
						return suggestArcGis(prefix);
					else if (zipSource.equals(algoliaSource))
						return suggestAlgolia(prefix);
					else
						return null;
				} else {
					Log.d("GeoCoder", "autocomplete: other - " + prefix);
					if (otherSource.equals(googleSource))
						return suggestGooglePlaces(prefix);
					else if (otherSource.equals(arcgisSource))
						return suggestArcGis(prefix);
					else if (otherSource.equals(algoliaSource))
						return suggestAlgolia(prefix);
					else
						return null;
				}
			} else {
				// query based on the given user preference for finding city
				// names
				Log.d("GeoCoder", "autocomplete: city - " + prefix);
				if (citySource.equals(arcgisSource))
					return suggestArcGis(prefix);
				else if (citySource.equals(geobytesSource))
					return suggestGeobytes(prefix);
				else if (citySource.equals(algoliaSource))
					return suggestAlgolia(prefix);
				else if (citySource.equals(googleSource))
					return suggestGooglePlaces(prefix);
				else
					return null;
			}

		}

		// no Algolia lookup: always returns null
		private ArrayList suggestAlgolia(String prefix) {

			return null;
		}

		private ArrayList suggestArcGis(String prefix) {

			try {

				// Limits ArcGIS to the listed country codes and place categories, with at most ten
				// suggestions.
				final String url = arcgisHost + "/arcgis/rest/services/World/GeocodeServer/suggest?f=json&countryCode=USA,PRI,VIR,GUM,ASM&category=Land+Features,Bay,Channel,Cove,Dam,Delta,Gulf,Lagoon,Lake,Ocean,Reef,Reservoir,Sea,Sound,Strait,Waterfall,Wharf,Amusement+Park,Historical+Monument,Landmark,Tourist+Attraction,Zoo,College,Beach,Campground,Golf+Course,Harbor,Nature+Reserve,Other+Parks+and+Outdoors,Park,Racetrack,Scenic+Overlook,Ski+Resort,Sports+Center,Sports+Field,Wildlife+Reserve,Airport,Ferry,Marina,Pier,Port,Resort,Postal,Populated+Place&maxSuggestions=10&text="
						+ URLEncoder.encode(prefix, "utf8");
				final JSONArray results = IOManager
						.fetchJson(url, false).getJSONArray("suggestions");

				final ArrayList<Suggestion> sugs = new ArrayList<>(
						results.length());
				for (int i = 0; i < results.length(); i++) {

					Suggestion sug = new Suggestion();
					sug.text =
							results.getJSONObject(i).getString("text");

					// strip the country from the displayed text
					sug.text = 
							sug.text.replace(", United States", "");

					sug.text =
							sug.text.replace(",United States", "");

					sug.text = sug.text.replace(", USA", "");

					sug.text = sug.text.replace(",USA", "");

					sug.text = sug.text.replace(", US", "");

					sug.text = sug.text.replace(",US", "");

					// The "magicKey=" prefix marks the reference as coming from ArcGIS.
					sug.reference =
							"magicKey="
									+ results.getJSONObject(i).getString(
											"magicKey");

					sugs.add(sug);
				}
				return sugs;
			} catch (Exception e) {
				Log.e("GeoCoder", "ArcGIS autocomplete error", e);
				return null;
			}
		}

		private ArrayList suggestGeobytes(String prefix) {

			try {
				String jsonResult = IOManager.fetchWebPage(
						geobytesHost + "/AutoCompleteCity?filter=US,PR,VI,GU,MP,AS&sort=size&template=<geobytes%20city>,%20<geobytes%20code>,<geobytes%20latitude>,<geobytes%20longitude>&q="
								+ URLEncoder.encode(prefix, "utf8"));

				// The reply is parsed as a JSON array of template strings; an array holding only
				// one empty string means no city matched.
				JSONArray results = new JSONArray(jsonResult);
				if ((results.length() == 1)
						&& TextUtils.isEmpty(results.getString(0))) {
					// fall back to Other Source
					if (!otherSource.equals(geobytesSource)) {
						Log.d("GeoCoder",
								"autocompleteGeoBytes: falling back to OTHER_SOURCE");

						if (otherSource.equals(googleSource))
							return suggestGooglePlaces(prefix);
						else
							return suggestAlgolia(prefix);
					} else
						return null;
				} else {
					ArrayList<Suggestion> sugs = new ArrayList<>(
							results.length());
					for (int i = 0; i < results.length(); i++) {

						String[] fields = results.optString(i).split(",");
						if (fields.length >= 4) {
							Suggestion sug = new Suggestion();
							// For "Boston, MA,42.35,-71.06" the fields are "Boston", " MA",
							// "42.35" and "-71.06", giving text "Boston, MA" and reference
							// "GPS42.35,-71.06"; strings with fewer than four fields are dropped.
							sug.text = fields[0] + "," + fields[1];
							sug.reference = "GPS" + fields[2] + "," + fields[3];
							sugs.add(sug);
						}
					}
					return sugs;
				}

			} catch (Exception e) {
				Log.e("GeoCoder", "GeoBytes autocomplete error", e);
			}
			return null;
		}

		private ArrayList suggestGooglePlaces(String prefix) {

			try {
				final JSONObject json = IOManager
						.fetchJson(googleHost + "/maps/api/place/autocomplete/json?sensor=false&key=YOUR_GOOGLE_API_KEY&components=country:us|country:pr|country:vi|country:gu|country:mp&input="
								+ URLEncoder.encode(prefix, "utf8"), false);

				// A failed fetch gives null and so no suggestions.
				if (json == null)
					return null;

				final JSONArray results = json
						.getJSONArray("predictions");

				final ArrayList<Suggestion> sugs = new ArrayList<>(
						results.length());
				for (int i = 0; i < results.length(); i++) {
					Suggestion sug = new Suggestion();
					sug.text = results
							.getJSONObject(i).getString("description");

					// strip the country from the displayed text
					sug.text = 
							sug.text.replace(", United States", "");

					sug.text =
							sug.text.replace(",United States", "");

					sug.text = sug.text.replace(", USA", "");

					sug.text = sug.text.replace(",USA", "");

					sug.text = sug.text.replace(", US", "");

					sug.text = sug.text.replace(",US", "");

					// The Google reference is kept without a prefix and is resolved by
					// geocodePlaceReference.
					sug.reference =
							results.getJSONObject(i).getString("reference");
					sugs.add(sug);
				}
				return sugs;
			} catch (JSONException e) {
				Log.e("GeoCoder", "Error processing Places API URL", e);
			} catch (UnsupportedEncodingException e) {
				Log.e("GeoCoder", "Cannot process JSON results", e);
			}
			return null;
		}

		@Override
		public int getCount() {
			if (suggestions != null)
				return suggestions.size();
			else
				return 0;
		}

		@Override
		public Filter getFilter() {
			Filter myFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					// Shorter or null constraints return count 0, which makes publishResults
					// invalidate the list.
					if (constraint != null
							&& constraint.length() >= minQueryLength) {
						final String input = constraint.toString().trim();
						ArrayList<Suggestion> filterList = new ArrayList<>();
						
						// add best-guess parsing as a choice first:
						if (parseCoordinates(input) != null) {
							Suggestion sug = new Suggestion();
							sug.text = input + " (GPS)";
							sug.reference = "GPS";
							filterList.add(0, sug); // add first
						}

						if (filterList.size()==0)
						{
							ArrayList<Suggestion> queryResults = suggestFromSources(input);
							if (queryResults != null)
	                            filterList.addAll(queryResults);
						}

						// A placeholder with an empty reference is added, so input long enough to
						// be filtered always produces at least one row.
						if (filterList.size() == 0) {
							// No suggestions matched!!! Put an error message
							Suggestion sug = new Suggestion();
							sug.text = "No suggestions...";
							sug.reference = "";
							filterList.add(sug);
						}

						filterResults.values = filterList;
						filterResults.count = filterList.size();
					}
					return filterResults;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					if (results != null && results.count > 0) {
						// publishResults runs on the UI thread, so the list swap and change notice
						// happen there.
						suggestions = (List<Suggestion>) results.values;
						notifyDataSetChanged();
					} else {
						// The earlier suggestions list is kept; only the view is told that it is
						// no longer valid.
						notifyDataSetInvalidated();
					}
				}
			};
			return myFilter;
		}

		@Override
		public String getItem(int index) {
			// This is how a suggestion gets selected AFTER it's shown in the
			// dropdown list
			if (index < getCount()) {
				return ((Suggestion) suggestions.get(index)).text;
			}
			return null;
		}

		/**
		 * Uses the same index and bounds check as getItem, so the text and reference shown at a
		 * position come from one Suggestion.
		 */
		String getItemReference(int index) {
			if (index < getCount()) {
				return ((Suggestion) suggestions.get(index)).reference;
			}
			return null;
		}

	}

}
