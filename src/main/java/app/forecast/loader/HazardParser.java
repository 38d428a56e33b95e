package app.forecast.loader;

import com.solriria.weatherhere.model.Hazard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import weather.util.TextHelper;

/**
 * Reads the hazardous weather outlook (HWO) from the products API.
 */
public abstract class HazardParser {

    /**
     * The address of the newest product in a product list (products/types/X/locations/Y), or null
     * when the list is empty or unreadable. The list is sorted newest first.
     */
    public static String firstProductId(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONArray graph = new JSONObject(json).getJSONArray("@graph");
            if (graph.length() == 0) {
                return null;
            }
            return NwsUrls.productUrl(graph.getJSONObject(0).getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A hazard entry holding the outlook text, or null when the product has no text.
     */
    public static Hazard parseHazardOutlook(String json) {
        try {
            String text = new JSONObject(json).optString("productText", null);
            if (text == null || text.trim().isEmpty()) {
                return null;
            }
            Hazard outlook = new Hazard();
            outlook.setTitle("Hazardous Weather Outlook");
            outlook.setType("Hazardous Weather Outlook");
            outlook.setDetailsUrl(TextHelper.reflowText(text));
            outlook.setLevel(Hazard.AlertLevel.SPECIAL_MESSAGE);
            return outlook;
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }
}
