package weather.util;

import android.location.Location;
import android.text.TextUtils;

import com.solriria.weatherhere.location.GeoLocator;

public abstract class TextHelper {

	private static final String[] compassPoints = new String[] { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };

	public static boolean arrayContains(String[] arr, String value) {
		for (String str : arr) {
			// value must be non-null; null entries in arr are fine.
			if (value.equals(str)) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasDigit(String n) {
		if (n != null && !TextUtils.isEmpty(n)) {
			for (char ch : n.toCharArray()) {
				if (Character.isDigit(ch)) {
					return true;
				}
			}
		}
		return false;
	}

	public static String substringBetween(String str, String start, String end) {
		return substringBetweenFrom(str, start, end, 0);
	}

	public static String substringBetweenFrom(String str, String start, String end, int from) {
		if (str == null || from < 0) {
			return null;
		}
		int i, j;
		i = str.indexOf(start, from);
		if (i >= 0) {
            j = str.indexOf(end, i + start.length());
            // A found end is never before i + start.length(), so this only rejects a missing end
            // marker.
            if (j < start.length()) {
                return null;
            }
            return str.substring(i + start.length(), j).trim();
		} else {
			return null;
		}
	}

	public static String substringBetweenAfter(String str, String start, String end, String after) {
		// When after is absent, indexOf gives -1 and the search begins at after.length() - 1
		// rather than failing.
		int k = (after == null ? 0 : str.indexOf(after) + after.length());
		return substringBetweenFrom(str, start, end, k);
	}

	public static String capitalize(String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	/**
	 * Returns the text following the first tag that contains the given name, up to the next tag.
	 */
	public static String extractTagText(String xml, String tagName) {
		// tagName is matched anywhere in the text, not only inside a tag.
		int startindex = xml.indexOf(tagName);

		if (startindex < 0) return null;

		startindex = xml.indexOf(">", startindex) + 1;

		// indexOf returned -1 when no '>' follows, which the +1 turned into 0.
		if (startindex == 0) return null;

		int endindex = xml.indexOf("<", startindex);

		if (endindex < 0) return null;

		return decodeHtmlEntities(xml.substring(startindex, endindex).trim());
	}

	/**
	 * An empty or reversed range (j <= i) gives false.
	 */
	private static boolean hasNonSpaceBetween(StringBuilder str, int i, int j) {
		for (int k = i; k < j; k++) {
			if (str.charAt(k) != ' ') {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when a was found and either comes before b or b was not found.
	 */
	private static boolean isValidBefore(int a, int b) {
		if (a < 0) {
			return false;
		} else if (b < 0) {
			return true;
		} else {
			return a < b;
		}
	}

	public static boolean doublesEqual(double a, double b) {
		// Unlike ==, two NaNs count as equal here.
		return (Double.isNaN(a) && Double.isNaN(b) || a == b);
	}

	public static boolean isPresent(String text) {
		if (text == null) return false;
		text = text.toLowerCase().trim();
		// Matching is by substring, so any text containing "na" or "null" anywhere, such as
		// "Nashville", counts as absent.
		return (text.length() != 0 && !text.contains("null") && !text.contains("na") && !text.contains("n/a"));
	}

	/**
	 * lat needs a following '&', while lon may run to the end. "lat=40.1&lon=-75.2" gives 40.1 and
	 * -75.2. Non-numeric values give null.
	 */
	public static Location parseGeoLocation(String query) {
		if (query == null) {
			return null;
		}
		String latStr = substringBetweenFrom(query, "lat=", "&", 0);
		String lonStr = substringBetweenFrom(query, "lon=", "&", 0);
		if (lonStr == null && query.contains("lon=")) {
			lonStr = query.substring(query.indexOf("lon=") + 4);
		}


		if (latStr == null || lonStr == null) {
			return null;
		}

		try {
			double latitude = Double.parseDouble(latStr);
			double longitude = Double.parseDouble(lonStr);

			return GeoLocator.createLocation(latitude, longitude);
		} catch (NumberFormatException x) {

			x.printStackTrace();
		}
        return null;
	}

	/**
	 * Joins hard-wrapped lines back together when the first word of the next line
	 * would still end past the threshold measured from the start of the current line.
	 */
	public static String reflowText(String text) {
		if (text == null) {
			return null;
		}

		// Measured in characters from the start of the current line. With the line break at 58, a
		// next word "forecast" ends at 67, past 61, so the break becomes a space.
		int threshold = 61;
		String remaining = text;

		try {
			// A space after each ellipsis lets the word search treat it as a word end, and the
			// second replace collapses the doubled spaces this makes. On OutOfMemoryError the text
			// continues with whatever replacements succeeded.
			remaining = remaining.replace("...", "... ");
			remaining = remaining.replace("  ", " ");
		} catch (OutOfMemoryError x) {
		}

		StringBuilder full = new StringBuilder(remaining);
		int lineStart = 0;
		int i, j, k, l, m, lineEnd;

		// Advance through each line break in the text
		while (true) {
			i = full.indexOf("\n", lineStart);
			if (i < 0) {
				break;
			}
			k = i + 1;
			lineEnd = full.indexOf("\n", k);
			if (lineEnd < 0) {
				lineEnd = full.length();
			}
			j = full.indexOf(".\n", k);
			l = full.indexOf("-", k);
			m = full.indexOf(" ", k);

			// Find the space that ends the first word of the next line
			while (!hasNonSpaceBetween(full, k, m)) {
				m = full.indexOf(" ", m + 1);
				if (m < 0) {
					break;
				}
			}

			// With no space, hyphen or paragraph end ahead, the whole loop stops and leaves later
			// line breaks untouched.
			if (m < 0 && j < 0 && l < 0) {
				break;
			}

			// A hyphen ends the word earlier
			if (isValidBefore(l, m)) {
				// The hyphen counts as part of the word.
				m = l + 1;
			}
			// End of paragraph
			if (isValidBefore(j, m)) {
				// m becomes the index of the newline after the period.
				m = j + 1;
			}

			// If the line is not empty, the word ends within the next line, and the text from the line start
			// to the end of that word is longer than the threshold, replace the line break with a space.
			if (i - lineStart > 0 && m <= lineEnd && m - lineStart > threshold) {
				// Replacing one character with one keeps every later index valid.
				full.replace(i, k, " ");
			}

			lineStart = k;
		}

		return full.toString();
	}

	private static String decodeHtmlEntities(String value) {
		return value.replace("&deg;", "°").replace("&nbsp;", " ").replace("&quot;", "\"");
	}

	public static void reverseArray(String[] arr) {
		for (int i = 0; i < arr.length / 2; i++) {
			String temp = arr[i];
			arr[i] = arr[arr.length - i - 1];
			arr[arr.length - i - 1] = temp;
		}
	}

	public static String parseNumber(String text) {
		if (text == null) {
			return null;
		}
		// "12.5 (approx)" gives "12.5"; text with no digits gives null.
		text = keepNumericChars(stripParenthetical(text));
		return text.length() > 0 ? text : null;
	}

	public static String stripParenthetical(String text) {
		if (text == null) return null;
		int i = text.indexOf("(");
		// A "(" at index 0 is not stripped, so "(5)" stays whole.
		return i > 0 ? text.substring(0, i) : text;
	}

	public static String keepNumericChars(String text) {
		if (text == null) {
			return null;
		} else {
			// '-' and '.' are kept wherever they appear, so "10-15" stays "10-15" and would not
			// parse as one number.
			return text.replaceAll("[^\\d.-]", "");
		}
	}
}
