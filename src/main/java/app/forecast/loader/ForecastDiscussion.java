package app.forecast.loader;

import com.solriria.weatherhere.model.Forecast;

import org.json.JSONException;
import org.json.JSONObject;

import weather.util.TextHelper;

/**
 * Reads the area forecast discussion (AFD): the newest product from the products API, or the
 * office's text product page as the alternate.
 */
public abstract class ForecastDiscussion {

    public static String productUrlFromList(String json) {
        return HazardParser.firstProductId(json);
    }

    /**
     * Sets the discussion from a product's JSON. False when there is no product text.
     */
    public static boolean loadDiscussionFromJson(String json, Forecast forecast) {
        if (json == null) {
            return false;
        }
        try {
            String text = new JSONObject(json).optString("productText", null);
            if (text == null || text.trim().isEmpty()) {
                return false;
            }
            forecast.setDiscussion(TextHelper.reflowText(text));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets the discussion from the product page, whose text is in a pre block, or from plain text.
     * False when there is none.
     */
    public static boolean setDiscussionFromText(String text, Forecast forecast) {
        if (text == null) {
            return false;
        }
        String discussion = text;
        if (text.contains("<pre")) {
            String block = text.substring(text.indexOf("<pre"));
            discussion = TextHelper.substringBetween(block, ">", "</pre>");
        }
        if (discussion == null || discussion.trim().isEmpty()) {
            return false;
        }
        forecast.setDiscussion(TextHelper.reflowText(discussion));
        return true;
    }
}
