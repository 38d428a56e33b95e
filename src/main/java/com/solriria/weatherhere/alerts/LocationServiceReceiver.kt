/*
 * Handles broadcasts from the location service and from its own permission notification, choosing
 * a branch by intent action. A found location goes to AlertRegistrar and, when server updates are
 * on and a token is stored, is also sent to the push server's update endpoint. A service failure
 * with reason 0 posts a notification whose tap broadcasts PERMISSION_REQUEST back here; that
 * branch opens the permission flow with this intent relabelled PERMISSION_RESULT and with a
 * DISABLE_SERVICE intent. A result with no denied permissions restarts the service, and
 * DISABLE_SERVICE stops it; each step is logged to logcat and the file log.
 */
package com.solriria.weatherhere.alerts

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager

import app.forecast.loader.NwsUrls
import app.resources2.Drawables

import com.solriria.weatherhere.WeatherApplication
import com.solriria.weatherhere.location.LocationService
import com.solriria.weatherhere.util.FileLog
import com.solriria.weatherhere.util.PermissionRequestActivity

class LocationServiceReceiver : BroadcastReceiver() {
    private fun showPermissionNotification(context: Context) {
        val intent = Intent(context, LocationServiceReceiver::class.java)
        intent.action = "com.solriria.weatherhere.PERMISSION_REQUEST"
        // FLAG_UPDATE_CURRENT swaps in the extras of an existing matching PendingIntent, and
        // FLAG_IMMUTABLE is added only from API 23, where it exists.
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = flags or PendingIntent.FLAG_IMMUTABLE
        }
        val broadcast = PendingIntent.getBroadcast(context, 42, intent, flags)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; recreating an existing channel leaves it as it is,
            // so calling this on every failure does not add channels.
            val mChannel = NotificationChannel("permission_channel", "Permission Error", NotificationManager.IMPORTANCE_DEFAULT)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(mChannel)
        }
        val builder = NotificationCompat.Builder(context, "permission_channel")
                .setSmallIcon(Drawables.smallIcon)
                .setContentTitle("Missing weather alert permissions")
                .setContentText("Press to authorize or disable")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(broadcast)
                .setAutoCancel(true)
        // A fixed id means repeated failures replace the existing notification instead of stacking
        // new ones.
        NotificationManagerCompat.from(context).notify(42, builder.build())
    }

    override fun onReceive(context: Context, intent: Intent) {
        log("onReceive() called with: intent = [$intent]")
        when (intent.action) {
            "com.solriria.weatherhere.LOCATION_FOUND" -> {
                val location = intent.getParcelableExtra<Location>("location")
                AlertRegistrar.sendLocationRequest(context, "post", location)
                if (WeatherApplication.serverUpdatesEnabled) {
                    val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                    val string = defaultSharedPreferences.getString("alertsToken", null)
                    // The server update is skipped silently when no token is stored or the intent
                    // has no location; the body is the token, a newline, then
                    // "latitude,longitude".
                    if (string != null && location != null) {
                        AlertRegistrar.sendRequestAsync("${NwsUrls.capPushBaseUrl}/update", "post", "$string\n${location.latitude},${location.longitude}")
                        return
                    }
                }
            }
            "com.solriria.weatherhere.PERMISSION_REQUEST" -> {
                val requiredPermissions = LocationService.getInstance(context).getMissingPermissions(true)
                // Relabelling the incoming intent makes the permission result come back to this
                // receiver under the PERMISSION_RESULT branch.
                intent.action = "com.solriria.weatherhere.PERMISSION_RESULT"
                PermissionRequestActivity.requestPermissions(context, intent, Intent(context, LocationServiceReceiver::class.java).setAction("com.solriria.weatherhere.DISABLE_SERVICE"), requiredPermissions, null, AlertsFragment.describePermissions(requiredPermissions), true)
            }
            "com.solriria.weatherhere.PERMISSION_RESULT" -> {
                log("onHandleWork: permission result")
                intent.getStringArrayExtra("EXTRA_PERMISSIONS_GRANTED")?.forEach {
                    log("onHandleWork: granted = $it")
                }
                intent.getStringArrayExtra("EXTRA_PERMISSIONS_DENIED")?.forEach {
                    log("onHandleWork: denied = $it")
                }
                // The service is restarted only when the denied array is empty; the result intent
                // is expected to carry that array.
                if (intent.getStringArrayExtra("EXTRA_PERMISSIONS_DENIED")!!.isEmpty()) {
                    AlertsFragment.startLocationService(context, true, true)
                }
            }
            "com.solriria.weatherhere.SERVICE_FAILURE" -> {
                // A missing reason defaults to -1 and takes the unknown-reason branch; only reason
                // 0 posts the permission notification.
                if (intent.getIntExtra("EXTRA_SERVICE_FAILURE_REASON", -1) == 0) {
                    log("onHandleWork: permission failure")
                    showPermissionNotification(context)
                } else {
                    log("onHandleWork: failure for unknown reason")
                }
                log("isListening: " + LocationService.getInstance(context).isListening())
                // The fatal flag is only logged; it changes nothing else here.
                if (intent.getBooleanExtra("EXTRA_IS_FATAL_ERROR", false)) {
                    log("onHandleWork: fatal error")
                }
            }
            "com.solriria.weatherhere.DISABLE_SERVICE" -> {
                log("onHandleWork: disable service")
                AlertsFragment.stopLocationService(context)
            }
        }
    }

    companion object {
        /**
         * Writes each message to both logcat and the file log under the same tag.
         */
        fun log(msg: String) {
            Log.d("LocationServiceReceiver", msg)
            FileLog.writeEntry("LocationServiceReceiver", msg)
        }
    }
}
