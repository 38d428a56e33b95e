/*
 * Shows the details of one weather alert and lets the user open it on a map. onCreate takes the
 * alert from the launch intent, either as a serialized object or as separate extras that form a
 * partial alert, adds it to the AlertLoader cache and shows it. A partial alert is shown as
 * loading, then a load is started and its callback rereads the cache and redraws through
 * showAlert. The window insets listener pads the app bar, content and map button so the
 * edge-to-edge layout clears the system bars, cutouts and keyboard. AlertReceiver separately hides
 * an alert's event type for the rest of the day and cancels its notification.
 */
package com.solriria.weatherhere.alerts

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import app.alerts.AlertLoader
import app.alerts.model.Alert
import resources.AppColors
import databinding.ActivityAlertBinding
import com.solriria.weatherhere.location.GeoLocator
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.max

class AlertActivity : AppCompatActivity() {

    companion object {
        private fun applyWindowInsets(
            activity: AlertActivity,
            v: View,
            insets: WindowInsetsCompat
        ): WindowInsetsCompat {
            // Each side uses the larger of the system bar and cutout insets, and the bottom also
            // covers the keyboard. For example, a 48px nav bar with a 300px keyboard open gives a
            // bottomInset of 300.
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())

            val leftInset = max(systemBars.left, cutout.left)
            val topInset = max(systemBars.top, cutout.top)
            val rightInset = max(systemBars.right, cutout.right)
            val bottomInset = max(max(systemBars.bottom, cutout.bottom), ime.bottom)

            // The app bar takes the left, top and right insets and keeps its own bottom padding.
            activity.binding.appBar.setPadding(
                leftInset,
                topInset,
                rightInset,
                activity.binding.appBar.paddingBottom
            )

            // The content keeps its own top padding because the app bar above it already clears
            // the status bar.
            activity.binding.content.root.setPadding(
                leftInset,
                activity.binding.content.root.paddingTop,
                rightInset,
                bottomInset
            )

            val lp = activity.binding.mapButton.layoutParams as CoordinatorLayout.LayoutParams
            // A base 16dp margin plus the inset. At density 2.0 with a 48px bottom inset,
            // bottomMargin is 32 + 48 = 80px.
            lp.bottomMargin = activity.dpToPx(16) + bottomInset
            lp.rightMargin = activity.dpToPx(16) + rightInset
            activity.binding.mapButton.layoutParams = lp

            return insets
        }

        @JvmStatic
        private fun fetchFullAlert(activity: AlertActivity, partialAlert: Alert) {
            // Redraws from whatever the cache holds for this id. A null result shows the
            // unavailable message, and a missing description now reads as unavailable rather than
            // loading.
            val fullAlert = activity.alertLoader.alertCache.getAlert(partialAlert.id)
            activity.showAlert(fullAlert, false)
        }

        @JvmStatic
        private fun openAlertMap(activity: AlertActivity, alert: Alert, view: View) {
            // The coordinates come from this activity's own launch intent as strings and are null
            // if they were absent. The map receives a one-element array holding this alert.
            val mapIntent = Intent(activity, AlertMapActivity::class.java)

            // pipe through launch parameters
            mapIntent.putExtra("latitude", activity.intent.extras?.getString("latitude"))
            mapIntent.putExtra("longitude", activity.intent.extras?.getString("longitude"))
            mapIntent.putExtra("alerts", arrayOf(alert))

            activity.startActivity(mapIntent)
        }

        class AlertReceiver : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d("AlertReceiver", "onReceive() called with: intent = $intent")

                val eventName = intent!!.getStringExtra("event")
                val locationName = intent.getStringExtra("locationName")
                val latitude = intent.getStringExtra("latitude")!!.toDouble()
                val longitude = intent.getStringExtra("longitude")!!.toDouble()

                // "autoLocation" is passed unchanged; any other name gets the "Saved" prefix.
                val location = GeoLocator.createNamedLocation(
                    latitude,
                    longitude,
                    if (locationName == "autoLocation") locationName else "Saved$locationName"
                )

                // hide this event type until the end of the current day
                val cal = Calendar.getInstance()
                // Counts the time left until 23:59:59 today. At 22:30:15 this gives 1h, 29m and
                // 44s, so expireTime lands on 23:59:59. The largest product, 23 * 3600 * 1000,
                // still fits in an Int.
                val hoursLeftToday = 23 - cal[Calendar.HOUR_OF_DAY]
                val minutesLeftToday = 59 - cal[Calendar.MINUTE]
                val secondsLeftToday = 59 - cal[Calendar.SECOND]

                val expireTime = System.currentTimeMillis()
                    .plus(hoursLeftToday * 3600 * 1000)
                    .plus(minutesLeftToday * 60 * 1000)
                    .plus(secondsLeftToday * 1000)

                AlertRegistrar.hideAlertOfEventType(context, location, eventName, expireTime)

                val notificationManager =
                    context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The notification id is built from the unprefixed locationName and the event type
                // mapped through toKnownEventType.
                notificationManager.cancel(
                    AlertRegistrar.getNotificationId(
                        locationName,
                        AlertRegistrar.toKnownEventType(eventName)
                    )
                )
            }
        }
    }

    /**
     * Assigned in onCreate before setupWindowInsets, because the insets listener reads these
     * views.
     */
    private lateinit var binding: ActivityAlertBinding
    /**
     * Obtained from ViewModelProvider, so the loader and its cache outlive configuration changes
     * of this activity.
     */
    private lateinit var alertLoader: AlertLoader

    private fun setupWindowInsets() {
        val decorView = window.decorView
        val contentView = decorView.findViewById<View>(android.R.id.content)!!
        // The listener is attached to the content view. requestApplyInsets then asks for an
        // immediate pass, so the padding is set before the first layout.
        ViewCompat.setOnApplyWindowInsetsListener(contentView) { v, insets ->
            applyWindowInsets(this, v, insets)
        }

        ViewCompat.requestApplyInsets(contentView)
    }

    private fun dpToPx(dp: Int): Int {
        // The result is truncated. At density 2.75, 16dp becomes 44px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun formatAlertTime(time: String): String {
        // Output looks like "h:mma" with the meridiem lowercased, so "3:07PM" becomes "3:07pm". It
        // is formatted in the device's default time zone. An unparseable or null parse returns the
        // input unchanged.
        return try {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
            val outputFormatter = SimpleDateFormat("MMM dd' at 'h:mma z", Locale.US)
            formatter.parse(time)?.let { date ->
                outputFormatter.format(date)
                    .replace("AM", "am")
                    .replace("PM", "pm")
            } ?: time
        } catch (e: Exception) {
            time
        }
    }

    private fun updateTitle(alert: Alert) {
        // A "Cancel" message type gets a "[CANCELED] " prefix before the event name.
        val titleText = if (alert.msgType == "Cancel") "[CANCELED] " else ""
        title = (titleText + alert.event)
    }

    private fun bindAlertDetails(alert: Alert, loading: Boolean) {
        val alertTitle = alert.title
        if (alertTitle == null) {
            binding.content.titleLabel.visibility = View.GONE
            binding.content.titleText.visibility = View.GONE
        } else {
            binding.content.titleLabel.visibility = View.VISIBLE
            binding.content.titleText.visibility = View.VISIBLE
            binding.content.titleText.text = alertTitle
        }

        binding.content.areaDesc.text = alert.areaDesc
        // A missing urgency displays as "NA".
        binding.content.severityText.text = alert.severity.name
        binding.content.urgencyText.text = alert.urgency?.name ?: "NA"

        val sev = alert.severity
        // Only SEVERE and EXTREME change the text color. Other severities keep whatever color the
        // view already has, including one set by an earlier call for this alert.
        when (sev) {
            Alert.Severity.SEVERE -> {
                binding.content.severityText.setTextColor(
                    ContextCompat.getColor(this, AppColors.severitySevere)
                )
                binding.content.severityText.text = sev.name
            }
            Alert.Severity.EXTREME -> {
                binding.content.severityText.setTextColor(
                    ContextCompat.getColor(this, AppColors.severityExtreme)
                )
                binding.content.severityText.text = sev.name
            }
            else -> {}
        }

        val effectiveTime = alert.effective
        // A null effective time leaves the view's existing text in place.
        if (effectiveTime != null) {
            binding.content.effectiveText.text = formatAlertTime(effectiveTime)
        }

        val eventEndTime = alert.eventEndingTime
        val expiresTime = alert.expires
        // eventEndingTime takes precedence and relabels the row "Ending:". Otherwise expires is
        // shown under the layout's own label.
        if (eventEndTime != null) {
            binding.content.endingLabel.text = "Ending:"
            binding.content.endingText.text = formatAlertTime(eventEndTime)
        } else if (expiresTime != null) {
            binding.content.endingText.text = formatAlertTime(expiresTime)
        }

        val description = alert.description
        if (description != null) {
            binding.content.description.text = description
        } else {
            // The wording depends on whether a fuller copy is still being fetched.
            binding.content.description.text =
                if (loading) "Loading..." else "Details unavailable. Alert may have expired."
        }

        val instruction = alert.instruction
        // An empty instruction is hidden just like a null one.
        if (instruction == null || instruction.isEmpty()) {
            binding.content.instructionLabel.visibility = View.GONE
            binding.content.instructionText.visibility = View.GONE
        } else {
            binding.content.instructionLabel.visibility = View.VISIBLE
            binding.content.instructionText.visibility = View.VISIBLE
            binding.content.instructionText.text = alert.instruction
        }
    }

    private fun showAlert(alert: Alert?, loading: Boolean) {
        // A null alert hides the details and map button and shows a status message instead. The
        // message depends on loading.
        if (alert == null) {
            binding.statusText.visibility = View.VISIBLE
            binding.statusText.text = if (loading) "Loading..." else "Alert unavailable or expired"
            binding.content.detailsGroup.visibility = View.GONE
            binding.mapButton.visibility = View.GONE
            return
        }

        binding.statusText.visibility = View.GONE
        binding.content.detailsGroup.visibility = View.VISIBLE

        updateTitle(alert)
        bindAlertDetails(alert, loading)

        // The map button only appears for a valid polygon, and this path never hides it again. A
        // later call replaces the click listener so that it uses the newer alert.
        if (alert.polygon != null && alert.polygon?.isValid() == true) {
            binding.mapButton.visibility = View.VISIBLE
            binding.mapButton.setOnClickListener { v -> openAlertMap(this, alert, v) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws behind the system bars, which is why setupWindowInsets pads the views itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        binding = ActivityAlertBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupWindowInsets()

        setSupportActionBar(binding.toolbar)

        val actionBar = supportActionBar
        // The up arrow is shown unless the launcher passes showUpButton = false.
        actionBar?.setDisplayHomeAsUpEnabled(intent.getBooleanExtra("showUpButton", true))

        alertLoader = ViewModelProvider(this).get(AlertLoader::class.java)

        val useNOAAAPI = intent.getBooleanExtra("useNOAAAPI", false)

        // do we have a full alert already passed through, or is this a partial?
        val passedInAlert = intent.extras?.getSerializable("alert") as Alert?
            ?: Alert().also { alert ->
                alert.isPartial = true
                alert.id = intent.getStringExtra("id")
                alert.event = intent.getStringExtra("event")
                alert.title = intent.getStringExtra("title")
                alert.msgType = intent.getStringExtra("msgType")
                alert.areaDesc = intent.getStringExtra("areaDesc")
                alert.setSeverity(intent.getStringExtra("severity"))
                alert.setUrgency(intent.getStringExtra("urgency"))
                alert.onset = intent.getStringExtra("onset")
                alert.expires = intent.getStringExtra("expires")
                alert.eventEndingTime = intent.getStringExtra("eventEndingTime")
                alert.matchedFIPS = intent.getStringExtra("fips")
            }

        // Without an id the alert can be neither cached nor loaded. The generic status text is
        // overwritten right after showAlert.
        if (passedInAlert.id == null) {
            // we don't have enough to display, give up
            showAlert(null, false)
            binding.statusText.text = "Sorry, something went wrong loading information for this alert."
            return
        }

        // put this into the cache
        alertLoader.alertCache.addAlert(passedInAlert)

        if (passedInAlert.isPartial) {
            showAlert(passedInAlert, true)

            val alert = passedInAlert
            // The same runnable is passed in both callback positions, so either outcome rereads
            // the cache and redraws with loading off.
            val refreshView = Runnable { fetchFullAlert(this, alert) }
            alertLoader.loadAlert(
                passedInAlert.id, null,
                refreshView,
                refreshView, false,
                useNOAAAPI
            )
        } else {
            showAlert(passedInAlert, false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's Up/Home button
        return when (item.itemId) {
            android.R.id.home -> {
                // The !! check requires a parent activity to be declared for this activity. When
                // this activity is the task root or the parent belongs to another task, a fresh
                // back stack is built. Otherwise the existing parent is brought forward and the
                // activities above it are cleared.
                val upIntent = NavUtils.getParentActivityIntent(this)!!
                if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot) {
                    TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities()
                } else {
                    upIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    NavUtils.navigateUpTo(this, upIntent)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
