package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells widget providers whether fresh data can be fetched. When it cannot, they ask for the
 * saved values instead (loadFromSettings).
 */
public class WidgetDataSource {

    /**
     * True when an active network is connected.
     */
    public static boolean isLive(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
