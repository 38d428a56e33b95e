/*
 * Shows a diagnostics screen for the alert location service: the stored alerts token, whether the
 * service is listening, its last location, the registration status and the file log. onCreate
 * inflates the binding, sets up inset padding, fills the views from preferences and
 * LocationService, and wires each switch and button to a private handler. Most handlers write a
 * preference or call FileLog, then call updateLogViews so the log text and line count match the
 * logging switch. Two GlobalScope coroutines do background work and return to the UI thread
 * through runOnUiThread before touching views.
 */
package com.solriria.weatherhere.alerts

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.ViewCompat
import androidx.preference.PreferenceManager

import com.solriria.weatherhere.location.LocationService
import com.solriria.weatherhere.util.FileLog

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import databinding.AlertDashboardBinding

import dialog.TextDialogFragment

class AlertDashboardActivity : AppCompatActivity() {
    private lateinit var binding: AlertDashboardBinding
    private lateinit var locationService: LocationService
    /**
     * Bottom padding from the inflated layout, captured once; applyWindowInsets compares against
     * this rather than the current padding, so the bottom edge can shrink again.
     */
    private var basePaddingBottom = 0

    private fun setupWindowInsets() {
        val rootView = binding.root
        // Must be read before the listener is registered, because the listener overwrites the
        // view's padding.
        basePaddingBottom = rootView.paddingBottom
        
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            applyWindowInsets(v, insets)
        }
        
        // Asks for a fresh inset pass so the listener runs even if insets were already dispatched
        // before it was set.
        ViewCompat.requestApplyInsets(rootView)
    }
    
    /**
     * Every edge takes the larger of the padding and the inset; the bottom uses the layout's original
     * padding, so it shrinks back when the keyboard closes.
     * For example, a 24 px status bar plus a 56 px action bar over 16 px of padding gives a top of
     * 80. The insets are returned unconsumed, so child views still receive them.
     */
    private fun applyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())

        val left = maxOf(systemBarsInsets.left, cutoutInsets.left)
        val top = maxOf(systemBarsInsets.top, cutoutInsets.top)
        val right = maxOf(systemBarsInsets.right, cutoutInsets.right)
        // Only the bottom edge considers the keyboard inset, e.g. a 48 px navigation bar with a
        // 300 px keyboard open gives 300.
        val bottom = maxOf(imeInsets.bottom, maxOf(systemBarsInsets.bottom, cutoutInsets.bottom))
        
        val tv = TypedValue()
        var actionBarHeight = 0
        // If the theme does not resolve actionBarSize, the height stays 0 and the top uses only
        // the bar or cutout inset.
        if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        }

        // The left, top and right edges compare against the current padding, so across repeated
        // inset passes they can only grow, never shrink.
        val paddingTop = maxOf(v.paddingTop, top + actionBarHeight)
        
        Log.d("AlertDashboardActivity", "applyWindowInsets: insets combined: L$left T$top R$right B$bottom, actionBarHeight=$actionBarHeight")
        
        v.setPadding(
            maxOf(v.paddingLeft, left),
            paddingTop,
            maxOf(v.paddingRight, right),
            maxOf(basePaddingBottom, bottom)
        )
        Log.d("AlertDashboardActivity", "applyWindowInsets: applied padding to root=${v.paddingLeft},${v.paddingTop},${v.paddingRight},${v.paddingBottom}")
        return insets
    }
    
    /**
     * Persists the choice, starts or cancels FileLog, and enables the upload button only while
     * logging is on, then refreshes the log views.
     */
    private fun onFileLoggingToggled(preferences: SharedPreferences, activity: AlertDashboardActivity, button: CompoundButton, enabled: Boolean) {
        preferences.edit().putBoolean("fileLoggingEnabled", enabled).apply()
        if (enabled) {
            FileLog.init(activity)
        } else {
            FileLog.cancelWork()
        }
        binding.uploadButton.isEnabled = enabled
        activity.updateLogViews()
    }

    private fun onFileUploadToggled(preferences: SharedPreferences, button: CompoundButton, enabled: Boolean) {
        preferences.edit().putBoolean("fileLogUploadEnabled", enabled).apply()
        // Set in memory as well as in preferences, so the new value applies without reading the
        // preference back.
        FileLog.uploadEnabled = enabled
    }

    private fun onRefreshClicked(activity: AlertDashboardActivity, view: View) {
        activity.updateLogViews()
    }

    private fun onViewLogClicked(activity: AlertDashboardActivity, view: View) {
        val dialog = TextDialogFragment()
        // The log text is read once, at the moment of the click, and handed to the dialog.
        dialog.configure(null, FileLog.readLog(), 1)
        dialog.show(activity.supportFragmentManager, "Log")
    }

    private fun onClearLogClicked(activity: AlertDashboardActivity, view: View) {
        FileLog.clearLog()
        activity.updateLogViews()
    }

    private fun onUploadClicked(activity: AlertDashboardActivity, view: View) {
        FileLog.enqueueUpload()
        // The coroutine runs off the main thread; with delays of 100, 200, … 1000 ms it waits at
        // most 5500 ms in total.
        GlobalScope.launch {
            // Poll with growing delays until the upload has emptied the log
            var i = 1
            while (i < 11) {
                delay((i * 100).toLong())
                if (FileLog.getLineCount() == 0) break
                i++
            }
            // Checked again because the loop also ends after ten tries; if lines remain, no toast
            // is shown and the views are not refreshed.
            if (FileLog.getLineCount() == 0) {
                // Toasts and view updates must run on the UI thread, so the coroutine posts them
                // back through the activity.
                activity.runOnUiThread {
                    Toast.makeText(activity.applicationContext, "Uploaded", Toast.LENGTH_SHORT).show()
                    activity.updateLogViews()
                }
            }
        }
    }

    private fun onExportClicked(activity: AlertDashboardActivity, view: View) {
        FileLog.sendLogAsync(activity)
    }

    private fun onEmailLogClicked(activity: AlertDashboardActivity, view: View) {
        val log = FileLog.readLog()
        // A null log shows "No log" and sends nothing; an empty string would still be sent.
        if (log == null) {
            Toast.makeText(activity, "No log", Toast.LENGTH_LONG).show()
            return
        }
        val intent = Intent(Intent.ACTION_SEND)
        // This MIME type limits the chooser to apps that handle email.
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("logs@developer.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Location Log")
        intent.putExtra(Intent.EXTRA_TEXT, log)
        activity.startActivity(Intent.createChooser(intent, "Send Email"))
    }

    /**
     * Uses the switch state rather than FileLog.isInitialized, so the text follows what the user
     * last toggled.
     */
    private fun updateLogViews() {
        if (binding.fileLoggingSwitch.isChecked) {
            binding.logText.text = FileLog.readLog()
            binding.logTitleText.text = "Log: lines = ${FileLog.getLineCount()}"
            return
        }
        binding.logTitleText.text = "Log"
        binding.logText.text = "Log disabled"
    }
    
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = AlertDashboardBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupWindowInsets()

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        locationService = LocationService.getInstance(this)
        // Shows "Unknown" when no token has been stored.
        binding.tokenText.text = preferences.getString("alertsToken", "Unknown")
        binding.serviceStatusText.text = if (locationService.isListening()) "Enabled" else "Disabled"
        val location = locationService.getLastLocation()
        // Without a last location, the location text keeps the layout's default.
        if (location != null) {
            binding.locationText.text = "${location.latitude}, ${location.longitude}, accuracy: ${location.accuracy}, time: ${location.time}"
        }
        binding.logText.movementMethod = ScrollingMovementMethod()
        // Switch states are set before their listeners are attached, so this initial setting does
        // not write preferences or start or cancel FileLog.
        binding.fileLoggingSwitch.isChecked = FileLog.isInitialized()
        binding.fileLoggingSwitch.setOnCheckedChangeListener { button, isChecked -> onFileLoggingToggled(preferences, this, button, isChecked) }
        binding.uploadSwitch.isChecked = FileLog.uploadEnabled
        binding.uploadSwitch.setOnCheckedChangeListener { button, isChecked -> onFileUploadToggled(preferences, button, isChecked) }
        binding.refreshButton.setOnClickListener { view -> onRefreshClicked(this, view) }
        binding.viewLogButton.setOnClickListener { view -> onViewLogClicked(this, view) }
        binding.clearLogButton.setOnClickListener { view -> onClearLogClicked(this, view) }
        binding.uploadButton.isEnabled = FileLog.isInitialized()
        binding.uploadButton.setOnClickListener { view -> onUploadClicked(this, view) }
        binding.exportButton.setOnClickListener { view -> onExportClicked(this, view) }
        binding.emailLogButton.setOnClickListener { view -> onEmailLogClicked(this, view) }
        updateLogViews()
        // The registration status is fetched off the main thread, and only the result is posted to
        // the UI thread.
        GlobalScope.launch {
            val status = AlertRegistrar.getRegistrationStatusUrl(applicationContext)
            runOnUiThread {
                binding.registrationText.text = status
            }
        }
    }

    companion object {
    }
}
