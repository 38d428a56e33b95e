/*
 * Retries widget updates that were queued for later once the device reports a working network
 * connection. Each entry in the private preferences file "appWidgetRetryList" maps a widget id
 * string to the name of a BaseWeatherAppWidgetProvider subclass. A new instance of that class
 * builds the update intent, which is then started as a service. The list is cleared only once
 * every entry has been started.
 */
package com.solriria.weatherhere.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Map;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( final Context context, final Intent intent) {
        Log.d("NetworkStateReceiver", "Broadcast " + intent.getAction());
        // A broadcast that lacks the no-connectivity extra counts as connected here, so the active
        // network is still checked below.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
                && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {

            // got connectivity.
            ConnectivityManager conMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info=conMgr.getActiveNetworkInfo();
            // getActiveNetworkInfo can return null when no network is active; that case skips the
            // retry entirely.
            if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                Log.d("NetworkStateReceiver", "connectivity restored, " + info);
                try {
                    SharedPreferences prefs = context.getSharedPreferences("appWidgetRetryList", Context.MODE_PRIVATE);
                    if (prefs.getAll() != null) {
                        Map<String, ?> prefsMap = prefs.getAll();
                        if (prefsMap.size() != 0) {
                            String[] widgetIds = prefsMap.keySet().toArray(new String[prefsMap.size()]);
                            // Both arrays come from the same map, so index i in each refers to one
                            // entry; a value that is not a String makes toArray throw, and the
                            // catch below handles it.
                            String[] widgetClasses = prefsMap.values().toArray(new String[prefsMap.size()]);
                            for (int i = 0; i < widgetIds.length; i++) {
                                int widgetId = Integer.parseInt(widgetIds[i]);
                                Class widgetClass = Class.forName(widgetClasses[i]);
                                BaseWeatherAppWidgetProvider widgetProvider = (BaseWeatherAppWidgetProvider) widgetClass.newInstance();
                                context.startService(widgetProvider.buildUpdateIntent(context, widgetId, false));
                            }
                            // If any entry throws, this clear is skipped, and the whole list stays
                            // for the next broadcast, including entries already started.
                            prefs.edit().clear().commit();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
