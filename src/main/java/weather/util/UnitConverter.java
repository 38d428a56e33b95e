/*
 * Converts weather values given in US units (Fahrenheit, mph, inches of mercury, feet, inches)
 * into the units held by a Units object, and rewrites numbers inside forecast prose. Each numeric
 * convert method passes NaN through so missing values stay missing. convertForecastUnits first
 * runs convertNumberAfter over a fixed list of temperature phrases. It then calls
 * convertTrailingSpeed repeatedly until no " mph" remains or a pass changes nothing. Direction
 * helpers map between degrees and the compass tables, with 999 marking variable wind, and
 * cleanLocationName trims station descriptions down to a place name.
 */
package weather.util;

import com.solriria.weatherhere.model.Units;

public abstract class UnitConverter {

    /**
     * The nine-slot tables share one layout. Indexes 0 to 7 step 45° clockwise from north, index 8
     * repeats north so a bearing rounding up to 360° still lands on N, and the last entry is what
     * degreesToCompass returns for the 999 variable marker.
     */
    public static final String[] compassAbbreviations = new String[] { "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N", "VRB" };
    public static final String[] compassNames = new String[] { "North", "Northeast", "East", "Southeast", "South", "Southwest", "West", "Northwest", "North", "Variable" };
    /**
     * Holds all 16 compass abbreviations plus VRB; stripLeadingDirections compares words against
     * it case-insensitively.
     */
    public static final String[] compassAbbreviations16 = new String[] { "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N", "NNE", "ENE", "ESE", "SSE", "SSW", "WSW", "WNW", "NNW", "VRB" };
    /**
     * Arrows point the way the wind blows toward, opposite its source, so north at index 0 is a
     * down arrow; variable wind gets an empty string.
     */
    public static final String[] compassArrows = new String[] { "↓", "↙", "←", "↖", "↑", "↗", "→", "↘", "↓", "" };
    public static final String[] compassDoubleArrows = new String[] { "⇓", "⇙", "⇐", "⇖", "⇑", "⇗", "⇒", "⇘", "⇓", "" };

    /**
     * Rewrites the number after the first case-insensitive match of prefix from Fahrenheit to the
     * target temperature unit, rounded to a whole number. The number ends at the next '.', ',' or
     * space; with none, it is taken only when at most three characters remain. With Celsius,
     * "high near 75." becomes "high near 24." because 75°F is 23.9°C.
     */
    private static String convertNumberAfter(String input, String prefix, Units targetUnits) {
        // Only the input is lowercased, so a prefix must already be lowercase to match.
        int i = input.toLowerCase().indexOf(prefix);
	    if (i < 0 || i+prefix.length() > input.length()) {
            return input;
        }
        int start = i + prefix.length();
	    int numberEnd = input.indexOf(".", start);
        int spaceIndex = input.indexOf(" ", start);

        // The number ends at the nearest of '.', space or ','. In "low around 28, with" the comma
        // comes first, so "28" is taken.
        if (numberEnd < 0) numberEnd = spaceIndex; // Handle no periods
        else if (spaceIndex >= 0) {
	        numberEnd = Math.min(numberEnd, spaceIndex);
        }
        int commaIndex = input.indexOf(",", start);
        if (commaIndex >= 0 && (numberEnd < 0 || commaIndex < numberEnd)) {
            numberEnd = commaIndex;
        }
        // When no delimiter follows, more than three trailing characters leave numberEnd at -1.
        // The substring then throws, and convertForecastUnits catches it and returns the text as
        // converted so far.
        if (numberEnd < 0 && input.length() - start <= 3) {   // Number runs to the end of the text
            numberEnd = input.length();
        }


	    // keepNumericChars keeps digits, '.' and '-', so "-5" survives intact. If nothing is left,
	    // the input is returned unchanged.
	    String degreeStr = TextHelper.keepNumericChars(input.substring(start, numberEnd));

        if (degreeStr.length() == 0) {
            return input;
        }

	    double degree = GeoMath.parseDoubleOrNaN(degreeStr);
        double converted = convertTemperature(degree, targetUnits);

        // Only the number between start and numberEnd is replaced; everything around it is kept.
        return input.substring(0, start) + Math.round(converted) + input.substring(numberEnd);
    }

    public static String degreesToCompass(double degrees, String[] directions) {
        if (Double.isNaN(degrees)) {
            return null;
        }

        try {
            // 999 is the marker compassToDegrees returns for "VRB". It is tested before the range
            // check because it lies outside ±360.
            if (degrees == 999.0) { // Represents variable direction
                return (directions[directions.length - 1]);
            } else if (degrees > 360 || degrees < -360) {
            	return null;
            }
            // For example, -90 becomes 270, and 360 becomes 0 through the modulo.
            if (degrees < 0) {
                degrees += 360;
            }
            degrees %= 360;
            // Each direction owns a 45° sector centred on it. 22.4 rounds to index 0 (N) and 22.5
            // to 1 (NE). 350 gives 7.78, which rounds to 8, the second north slot.
            int directionIndex = (int) Math.round(degrees / 45.0);
            return (directions[directionIndex]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    public static double convertDistance(double distance, Units targetUnits) {
        if (Double.isNaN(distance)) {
            return distance;
        }
        // Input is in feet and becomes miles for US or kilometres otherwise: 10,560 ft gives 2
        // miles or about 3.22 km.
        if (targetUnits.unitSystem == Units.UnitSystem.US) {
            return feetToMiles(distance);
        } else {
            return feetToKilometers(distance);
        }
    }

    public static double convertLength(double measurement, Units targetUnits) {
        // Input is in inches; only non-US systems convert it to millimetres.
        if (Double.isNaN(measurement) ||  targetUnits.unitSystem == Units.UnitSystem.US) {
            return measurement;
        } else {
            return inchesToMillimeters(measurement);
        }
    }

    public static double convertHeight(double height, Units targetUnits) {
        if (Double.isNaN(height) ||  targetUnits.unitSystem == Units.UnitSystem.US) {
            return height;
        } else {
            return feetToMeters(height);
        }
    }

    public static double convertPressure(double pressure, Units targetUnits) {
        if (Double.isNaN(pressure)) {
            return pressure;
        }
        // Any pressureUnit other than these two leaves the value in inches of mercury.
        switch (targetUnits.pressureUnit) {
            case PASCALS:
                pressure = inchesHgToPascals(pressure);
                break;
            case MILLIBARS:
                pressure = inchesHgToMillibars(pressure);
                break;
        }
        return pressure;
    }

    public static double convertSpeed(double speed, Units targetUnits) {
        if (Double.isNaN(speed)) {
            return speed;
        }
        // Any speedUnit not listed leaves the value in mph.
        switch (targetUnits.speedUnit) {
            case MPS:
                speed = mphToMps(speed);
                break;
            case KPH:
                speed = mphToKph(speed);
                break;
            case KNOTS:
                speed = mphToKnots(speed);
                break;
        }
        return speed;
    }

    // Barometric formula for the standard atmosphere
    public static double convertPressureAtAltitude(double pressure, Units targetUnits, double altitude) {
        if (Double.isNaN(pressure)) {
            return pressure;
        }
        double a = 0.0065;
        double T0 = 288.0;

        // Uses the standard-atmosphere lapse rate 0.0065 K/m and sea-level temperature 288 K, so
        // altitude is in metres. At 1000 m the factor is about 0.887, turning 30.00 inHg into
        // about 26.61 before any unit conversion.
        pressure = pressure * Math.pow((T0 - altitude * a) / T0, 5.2561);

        switch (targetUnits.pressureUnit) {
            case PASCALS:
                pressure = inchesHgToPascals(pressure);
                break;
            case MILLIBARS:
                pressure = inchesHgToMillibars(pressure);
                break;
        }
        return pressure;
    }

    public static double convertTemperature(double tempFahrenheit, Units targetUnits) {
        if (Double.isNaN(tempFahrenheit)) {
            return tempFahrenheit;
        }
        // A temperatureUnit outside these cases falls through and returns Fahrenheit.
        switch (targetUnits.temperatureUnit) {
            case FAHRENHEIT:
                return tempFahrenheit;
            case CELSIUS:
                return fahrenheitToCelsius(tempFahrenheit);
            case KELVIN:
                return fahrenheitToKelvin(tempFahrenheit);
        }

        return tempFahrenheit;
    }

    public static String cleanLocationName(String locationName) {
        if (locationName == null) {
            return null;
        }
        
        // Removes the first parenthesised part. "3 miles N of Dover (ARPT)" becomes "3 miles N of
        // Dover ", and the " of " rule below then returns "Dover".
        int i = locationName.indexOf("(");
        
        if (i >= 0) {
            int j = locationName.indexOf(")", i);
            
            if (j > i) {
                locationName = locationName.substring(0, i) + locationName.substring(j+1);
            }
        }
        
        // Everything after the first " of " is kept, dropping distance and direction before it.
        // Text that ends right after " of " falls through to stripLeadingDirections instead.
        i = locationName.toLowerCase().indexOf(" of ");
        
        if (i >= 0 && locationName.length() > i + 4) {
            return locationName.substring(i + 4).trim();
        }

        return stripLeadingDirections(locationName);
    }

    public static String stripLeadingDirections(String str) {
        if (str == null) {
            return null;
        }

        // dirWordIndex ends one past the last word that matches a compass abbreviation anywhere in
        // the string, and output starts there. "NW Austin TX" gives "Austin, TX". "Omaha NE" is
        // returned unchanged because its last word counts as a direction. A single word is also
        // returned unchanged.
        String[] words = str.trim().split("\\s+");
        if (words.length > 1) {
            int dirWordIndex = 0;
            for (int i = 0; i < words.length; i++) {
                for (String dir : compassAbbreviations16) {
                    if (words[i].equalsIgnoreCase(dir)) {
                        dirWordIndex = i + 1;
                    }
                }
            }

            if (dirWordIndex < words.length) {
                StringBuilder sb = new StringBuilder();
                for (int i = dirWordIndex; i < words.length; i++) {
                    sb.append(words[i]);
                    // A comma goes before a final two-letter word only when the word ahead of it
                    // does not already end with one.
                    if (words.length > 1 && i == words.length - 2 && words[words.length - 1].length() == 2) { // Add a comma before a trailing two-letter word  "City ST" -> "City, ST"
                        if (!words[words.length - 2].endsWith(",")) {
                            sb.append(',');
                        }
                    }
                    if (i < words.length - 1) {
                        sb.append(" ");
                    }
                }
                return sb.toString();
            }
        }

        return str;
    }

    public static double compassToDegrees(String compass) {
        if (compass == null) {
            return Double.NaN;
        }
        // Matching is case-sensitive, so lowercase or unknown input gives NaN. "VRB" gives the 999
        // marker that degreesToCompass recognises.
        switch (compass) {
	        case "N":
		        return 0;
	        case "NNE":
		        return 22.5;
	        case "NE":
		        return 45;
	        case "ENE":
		        return 67.5;
	        case "E":
		        return 90;
	        case "ESE":
		        return 112.5;
	        case "SE":
		        return 135;
	        case "SSE":
		        return 157.5;
	        case "S":
		        return 180;
	        case "SSW":
		        return 202.5;
	        case "SW":
		        return 225;
	        case "WSW":
		        return 247.5;
	        case "W":
		        return 270;
	        case "WNW":
		        return 292.5;
	        case "NW":
		        return 315;
	        case "NNW":
		        return 337.5;
	        case "VRB":
		        return 999.0;
	        default:
		        return Double.NaN;
        }
    }

    public static double celsiusToFahrenheit(double celsius) {
        return celsius * 9.0 / 5.0 + 32;
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32) * 5.0/9.0;
    }

    public static double fahrenheitToKelvin(double fahrenheit) {
        // For example, 32°F gives 273.15 K.
        return (fahrenheit + 459.67) * 5/9.0;
    }

    private static double feetToKilometers(double feet) {
        return feet * 0.0003048;
    }

    public static double feetToMeters(double feet) {
        return feet * 0.3048;
    }

    private static double feetToMiles(double feet) {
        return feet / 5280.0;
    }

    public static double inchesHgToMillibars(double p) {
        return p * 33.85;
    }

    public static double inchesToMillimeters(double inches) {
        return inches * 2.54 * 10.0;
    }

    public static double inchesHgToPascals(double p) {
        return p * 3.386389e3;
    }

    public static double kilometersToFeet(double km) {
        return km * 3280.839895013;
    }

    public static double kilometersToMiles(double km) {
        return km * 0.621371;
    }

    public static double kilometersToMilesPrecise(double km) {
        return km * 0.6213711922;
    }

    /**
     * 20 knots gives 23 mph.
     */
    public static double knotsToMph(double windSpeed) {
        return windSpeed * 1.15;
    }

    public static double mphToKph(double mph) {
        return mph * 1.609344;
    }

    public static double mphToKnots(double mph) {
        return mph * 0.868976;
    }

    public static double mphToMps(double mph) {
        return mph * 0.44704;
    }

    public static double mpsToMph(double mps) {
        return mps * 2.23694;
    }

    public static double metersToFeet(double meters) {
        return meters * 3.280839895013;
    }

    public static double metersToMiles(double meters) {
        return meters * 0.000621371192237;
    }

    public static double milesToFeet(double miles) {
        return miles * 5280.0;
    }

    public static double millibarsToInchesHg(double mb) {
        return mb / 33.864;
    }

    public static double millimetersToInches(double millimeters) {
        return millimeters * 0.0393701;
    }

    public static double pascalsToInchesHg(double pascals) {
        return pascals / 3.386389e3;
    }

    public static double relativeHumidity(double tempFahr, double dewpointFahr) {
        double tempC = fahrenheitToCelsius(tempFahr);
        double dewC = fahrenheitToCelsius(dewpointFahr);
        // Ratio of saturation vapour pressures at dew point and at air temperature, using the
        // constants 17.625 and 243.04, scaled to percent. Equal temperature and dew point give
        // exactly 100.
        double rh = Math.exp((dewC * 17.625) / (dewC + 243.04)) * 100 / Math.exp((17.625 * tempC) / (tempC + 243.04));
        return rh;
    }

    public static String convertForecastUnits(String forecastText, Units units) {
        if (forecastText == null) {
            // A null forecast yields this fixed message, never null.
            return "Details are currently unavailable for this location.";
        } else {

            try {
                // "zero" becomes "0" first, so phrases such as "low around zero" have a number to
                // convert. The replacement is case-sensitive.
                if (units.temperatureUnit != Units.TemperatureUnit.FAHRENHEIT) {
                    forecastText = forecastText.replaceAll("zero", "0");
                    // Each call rewrites only the first occurrence of its phrase.
                    forecastText = convertNumberAfter(forecastText, "high near ", units);
                    forecastText = convertNumberAfter(forecastText, "high around ", units);
                    forecastText = convertNumberAfter(forecastText, "values as high as ", units);

                    String lowPrefix = "low near ";
                    forecastText = convertNumberAfter(forecastText, lowPrefix, units);
                    forecastText = convertNumberAfter(forecastText, "low around ", units);

                    forecastText = convertNumberAfter(forecastText, "rising to near ", units);
                    forecastText = convertNumberAfter(forecastText, "rising to around ", units);
                    forecastText = convertNumberAfter(forecastText, "falling to near ", units);
                    forecastText = convertNumberAfter(forecastText, "falling to around ", units);
                    forecastText = convertNumberAfter(forecastText, "steady temperature near ", units);
                    forecastText = convertNumberAfter(forecastText, "steady temperature around ", units);

                    // Wind chill ranges: "between X and Y"
                    int i = forecastText.toLowerCase().indexOf("wind chill values between");
                    if (i >= 0) {
                        forecastText = forecastText.substring(0, i) + convertNumberAfter(convertNumberAfter(forecastText.substring(i), "between ", units), "and ", units);
                    }
                }
                // Convert wind speeds given in mph, starting from the last one
                if (units.speedUnit != Units.SpeedUnit.MPH) {
                    forecastText = forecastText.replaceAll("zero", "0");

                    // Each pass converts the last " mph" and replaces it with the unit name, so
                    // the count drops by one per pass. The equality check ends the loop if a pass
                    // changes nothing.
                    while (forecastText.contains(" mph")) {
                        String newText = convertTrailingSpeed(forecastText, units);
                        if (newText.equals(forecastText)) { // No change
                            break;
                        }
                        forecastText = newText;
                    }
                }
                return forecastText;
            } catch (Exception x) {
                x.printStackTrace();
            }
            return forecastText;
        }
    }

    private static String convertTrailingSpeed(String text, Units targetUnits) {
        // j is the start of the word before " mph". If no space precedes that word, j is 0 and the
        // text is returned unchanged.
        int i = text.lastIndexOf(" mph");
        int j = text.lastIndexOf(" ", i - 1) + 1;
        if (j < 1) return text;
        // For "winds 10 to 20 mph" with kilometres per hour, 20 becomes 32.19 and rounds to 32,
        // followed by the unit name.
        long converted = Math.round(convertSpeed(GeoMath.parseDoubleOrNaN(text.substring(j, i)), targetUnits));
        text = text.substring(0, j) + converted + " " + targetUnits.getSpeedUnitName() + text.substring(i + 4);

        // Also convert the first number of a range like "5 to 10 mph"
        int k = text.lastIndexOf(" ", j - 2);
        if (k > 0) {
            String word = text.substring(k + 1, j - 1);

            if (word.equals("to")) {
                i = text.lastIndexOf(" ", k - 1) + 1;
                if (i < 1) return text;
                double first = GeoMath.parseDoubleOrNaN(text.substring(i, k));
                if (!Double.isNaN(first)) {
                    converted = Math.round(convertSpeed(first, targetUnits));
                    text = text.substring(0, i) + converted + text.substring(k);
                }
            }
        }
        return text;
    }
}
