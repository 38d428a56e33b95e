/*
 * Shows weather alerts for the device's current location and for saved locations, and lets the
 * user turn alerts on for each saved location or through automatic location tracking. Switch
 * changes save state, request notification or location permissions, start or stop LocationService,
 * send post or delete requests to AlertRegistrar, and set or remove the SyncAlertsWorker sync.
 * refreshAlerts works out which locations to show and loads each one's FIPS code and then its
 * county alerts through the activity-scoped FipsLoader and AlertLoader. When every load has
 * reported back, it fills the alerts list. That list holds a HeaderAlert for each location,
 * followed by its alerts or a MessageAlert, and AlertsAdapter renders that same list, so every
 * change to it must be followed by a RecyclerView notify call.
 */
package com.solriria.weatherhere.alerts

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alerts.AlertLoader
import app.alerts.FipsLoader
import app.alerts.model.Alert
import app.alerts.model.GeoPoint
import app.io.KeyedTimer
import app.resources2.ResIds
import app.resources2.ResLayouts
import app.resources2.Values
import databinding.FragmentAlertsBinding
import com.solriria.weatherhere.location.LocationService
import com.solriria.weatherhere.location.LocationsFragment
import com.solriria.weatherhere.model.WLocation
import com.solriria.weatherhere.util.PermissionRequestActivity
import dialog.LocationMapDialog
import dialog.TextDialogFragment
import java.io.Serializable

class AlertsFragment: Fragment() {

    /**
     * Preferences file "alerts", which holds only the showAllLocations flag read and written by
     * the showAll switch.
     */
    private lateinit var sp : SharedPreferences
    private lateinit var locationService : LocationService
    private lateinit var locations : Array<WLocation>
    private lateinit var alertLoader : AlertLoader
    private lateinit var fipsLoader : FipsLoader
    /**
     * Preferences file "fips", handed to FipsLoader.loadFips with every lookup.
     */
    private lateinit var fipsCache : SharedPreferences

    /**
     * Flags kept per key, where the key is built from the show array; refreshAlerts resets all of
     * them and flags the current key, fetchAlertsIfNew and updateDownloadProgress read the flag,
     * and unmarkAlertsShown clears it once the list is built.
     */
    private val shownAlerts = KeyedTimer()
    /**
     * Set in onCreateView and cleared in onDestroyView; delayed callbacks must check it before
     * touching views.
     */
    private var binding : FragmentAlertsBinding? = null


    /**
     * Launched when a saved location's alert switch is turned on without notification permission;
     * its result still posts the selected location and sets the sync even when permission is
     * refused.
     */
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Launched by enableAlerts for the automatic location path; a refusal turns the auto switch
     * back off instead of continuing.
     */
    private lateinit var enableAlertsPermissionLauncher: ActivityResultLauncher<String>

    /**
     * The same instance is passed to AlertsAdapter, so changes made here and followed by a notify
     * call are what the RecyclerView shows.
     */
    private val alerts : MutableList<Alert> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sp = requireContext().getSharedPreferences("alerts", Context.MODE_PRIVATE)
        fipsCache = requireContext().getSharedPreferences("fips", Context.MODE_PRIVATE)


        locationService = LocationService.getInstance(context)
        // Saved locations are read once; the switches change these objects and save them back by
        // their index in this array.
        locations = LocationsFragment.getSavedLocations(requireContext())


        // Activity result launchers are registered in onCreate because they must be registered
        // before the fragment is started.
        requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                isGranted: Boolean ->

                if (!isGranted) {
                    val dialog = TextDialogFragment().configure(null, "You will not receive weather alerts until you grant notification permission.", 0)
                    try {
                        dialog.show(parentFragmentManager, "textDialog")
                    }
                    catch (ex : IllegalStateException) {
                        ex.printStackTrace()
                    }
                }

                // Uses the spinner's current position, so the post goes to whichever location's
                // switch was just turned on; only notifications depend on the permission result.
                val location = locations[binding!!.locationSpinner.selectedItemPosition]
                AlertRegistrar.sendLocationRequest(context, "post", location.location)
                SyncAlertsWorker.companion.setSync(requireContext())
            }

        enableAlertsPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                isGranted: Boolean ->

                if (!isGranted) {
                    val dialog = TextDialogFragment().configure(null, "You cannot receive weather alerts until you grant notification permission.", 0)
                    try {
                        dialog.show(parentFragmentManager, "textDialog")
                    }
                    catch (ex : IllegalStateException) {
                        ex.printStackTrace()
                    }

                    // Turning the switch off runs its listener, which stops the service only if
                    // the service is listening.
                    binding!!.autoLocationSwitch.isChecked = false
                    return@registerForActivityResult
                }
                // Permission is now granted, so enableAlerts passes its notification check and
                // moves on to the location permissions.
                enableAlerts(requireContext())
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = FragmentAlertsBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()

        // Scoped to the activity, so these loaders and their alert cache are shared across the
        // activity's fragments and outlive this view.
        alertLoader = ViewModelProvider(requireActivity())[AlertLoader::class.java]
        fipsLoader = ViewModelProvider(requireActivity())[FipsLoader::class.java]

        binding!!.alertList.layoutManager = LinearLayoutManager(context)
        binding!!.alertList.adapter = AlertsAdapter(alerts)

        // The first load rebuilds the list in full instead of patching headers.
        refreshAlerts(false)
    }


    /**
     * Runtime notification permission exists only on Android 13 (TIRAMISU) and later; on older
     * versions this always returns false.
     */
    private fun needsNotificationPermission() : Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    }

    private fun setupViews() {

        binding!!.autoLocationSwitch.isChecked = locationService.isListening

        binding!!.autoLocationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (locationService.isListening != isChecked) {
                if (isChecked) {
                    binding!!.alertsInfo.visibility = View.GONE
                    enableAlerts(requireContext(), true)
                } else {
                    stopLocationService(requireContext())
                    AlertRegistrar.sendLocationRequest(context, "delete", Location("autoLocation"))
                    refreshAlerts(true)
                }
            }
        }

        // The current-location card and the no-location text exclude each other and are chosen
        // once here from the service's last fix.
        binding!!.currentLocation.visibility = if (locationService.lastLocation == null) View.GONE else View.VISIBLE
        binding!!.noLocation.visibility = if (locationService.lastLocation == null) View.VISIBLE else View.GONE
        binding!!.currentLocation.setOnClickListener {
            val b = Bundle()
            b.putString("label", "You are here!")
            b.putParcelable("location", locationService.lastLocation)

            val frag = LocationMapDialog()
            frag.arguments = b
            frag.show(childFragmentManager, null)
        }


        // With no saved locations, the spinner shows one label and both the spinner and the alert
        // switch are disabled, so that label's position is never used to index locations.
        val labels = if (locations.isEmpty()) arrayOf("No Locations")
            else Array (locations.size) { i -> locations[i].name}

        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, labels)

        with (binding!!) {

            locationSpinner.adapter = adapter
            if (locations.isEmpty()) {
                locationSpinner.isEnabled = false
                locationAlertSwitch.isEnabled = false
            }

            locationSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                   Log.d("AlertsFragment", "onItemSelected: $position")

                    if (locations.isNotEmpty()) {
                        // Mirrors the stored flag; the alert switch listener ignores this change
                        // because the value already matches.
                        locationAlertSwitch.isChecked = locations[position].isAlerting
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

            locationAlertSwitch.setOnCheckedChangeListener { _, isChecked ->
                val index = locationSpinner.selectedItemPosition
                val loc = locations[index]

                // Skips the change made by onItemSelected, so only a real toggle saves, refreshes
                // and registers.
                if (loc.isAlerting != isChecked) {
                    loc.isAlerting = isChecked

                    val editor = requireContext().getSharedPreferences("locations", Context.MODE_PRIVATE).edit()

                    // Saves under the same index the location has in the spinner and in locations.
                    loc.save(editor, index)
                    editor.apply()

                    alertsInfo.visibility = View.GONE
                    refreshAlerts(true)

                    // If notification permission is still needed, requestPermissionLauncher does
                    // the post and sets the sync once it returns; otherwise both happen here.
                    if (isChecked && needsNotificationPermission()) {
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        AlertRegistrar.sendLocationRequest(context, if (loc.isAlerting) "post" else "delete", loc.location)

                        // The sync is removed only when neither the auto location nor any saved
                        // location is alerting; turning a location on always sets it.
                        if (!autoLocationSwitch.isChecked && locations.none {it.isAlerting} ) {
                            // stop the sync
                            SyncAlertsWorker.companion.removeSync(requireContext())

                        } else if (isChecked) {
                            SyncAlertsWorker.companion.setSync(requireContext())
                        }
                    }
                }
            }


            showAll.isChecked = sp.getBoolean("showAllLocations", false)
            showAll.setOnCheckedChangeListener { _, isChecked ->
                sp.edit().putBoolean("showAllLocations", isChecked).apply()
                refreshAlerts(false)
            }

            // The info card appears only when nothing is set to produce alerts.
            val showInfo = (!autoLocationSwitch.isChecked && locations.none { it.isAlerting })
            alertsInfo.visibility = if (showInfo) View.VISIBLE else View.GONE
            alertsInfo.setOnClickListener {
                val frag = dialog.TextDialogFragment().configure(
                    null,
                    "Weather alerts will show as push notifications in your status bar as they become available from NOAA.\n\nYou can choose what location(s) you want to receive alerts for. You can use your saved locations, or allow the app to detect your location automatically. Or both",
                    0
                )

                frag.show(this@AlertsFragment.childFragmentManager, null)
            }
        }
    }

    /**
     * Synchronized on the fragment instance, so two calls cannot interleave the reset and
     * re-flagging of shownAlerts.
     */
    @Synchronized
    private fun refreshAlerts(showToastOnFailure : Boolean) {

        shownAlerts.resetAll()

        binding!!.progressBar.visibility = View.GONE
        binding!!.progressText.visibility = View.GONE

        // Example: three saved locations, only the second alerting and showAll off, give [false,
        // true, false]; with showAll on, all three are true.
        val show = Array(locations.size) { i -> binding!!.showAll.isChecked || locations[i].isAlerting }
        // Nothing to show: the list is emptied and, once animations end, the no-alerting-locations
        // text takes the place of the progress indicator.
        if (!binding!!.autoLocationSwitch.isChecked && show.none { it } ) {
            rebuildAlertList(false, show) { showNoAlertingLocations() }
            return
        }

        val key = show.toString()
        shownAlerts.touch(key, true)

        // Loads the FIPS code and alerts for every shown source first; fetchAlertsIfNew fills the
        // list only after all of them have reported back.
        loadAlertsForLocations(binding!!.autoLocationSwitch.isChecked, show, key) { fetchAlertsIfNew(key, show, showToastOnFailure) }
    }

    private fun fetchAlertsIfNew(key : String, show : Array<Boolean>, showToastOnFailure: Boolean) {
        if (shownAlerts.isFlagged(key)) {
            return
        }
        // The value passed as showToastOnFailure chooses between patching headers in place (true)
        // and a full rebuild (false); when that finishes, the key is unflagged.
        loadAlertsFor(binding!!.autoLocationSwitch.isChecked, show, showToastOnFailure) { unmarkAlertsShown(key) }
    }

    private fun unmarkAlertsShown(key : String) {
        shownAlerts.touch(key, false)
    }

    /**
     * When p is true, addAlertHeaders patches the list; when false, rebuildAlertList rebuilds it.
     * Both call a once the RecyclerView's item animations end.
     */
    private fun loadAlertsFor(l : Boolean, s : Array<Boolean>, p : Boolean, a : () -> Unit) {

        if (p) {
            addAlertHeaders(l, s, a)
        } else {
            rebuildAlertList(l, s, a)
        }
    }

    private fun addAlertHeaders(newLocation : Boolean, show : Array<Boolean>, a : () -> Unit) {

        // Header index -1 is the current-location section. It is removed when newLocation is false
        // and added only if it is not already present.
        if (!newLocation) {
            removeAlertHeader(-1)
        }
        else if (!hasHeader(-1)) {
            val lastLocation = locationService.lastLocation
            if (lastLocation == null) {
                addHeaderAlerts(buildAlertItems("Current Location", null, -1, "No location yet"))
            }
            else {
                addHeaderAlerts(buildAlertItems("Current Location", alertLoader.alertCache.getAlertsNear(lastLocation), -1, null))
            }
        }


        // Shown locations without a header get one filled from the cache, and hidden ones lose
        // theirs; sections already present keep their rows unchanged.
        for (i in show.indices) {

            if (!show[i]) {
                removeAlertHeader(i)
            }
            else if (!hasHeader(i)){
                addHeaderAlerts(buildAlertItems(locations[i].name, alertLoader.alertCache.getAlertsNear(locations[i]), i, null))
            }
        }

        val anim = binding!!.alertList.itemAnimator

        // ItemAnimator.isRunning with a listener calls it when the running animations finish, or
        // right away if none are running.
        anim?.isRunning {
            a()
        }
    }

    private fun rebuildAlertList(newLocation : Boolean, show : Array<Boolean>, a : () -> Unit) {
        // Rebuilds the current-location section first when it is requested, then each shown
        // location in index order, the same order addAlertHeaders keeps.
        alerts.clear()

        if (newLocation) {
            val lastLocation = locationService.lastLocation
            if (lastLocation == null) {
                alerts.addAll(buildAlertItems("Current Location", null, -1, "No location yet"))
            }
            else {
                alerts.addAll(buildAlertItems("Current Location", alertLoader.alertCache.getAlertsNear(lastLocation), -1, null))
            }
        }


        for (i in show.indices) {
            if (show[i]) {
                alerts.addAll(buildAlertItems(locations[i].name, alertLoader.alertCache.getAlertsNear(locations[i]), i, null))
            }
        }

        // The whole list changed, so notifyDataSetChanged is used, then the list scrolls to the
        // top and replays its layout animation.
        binding!!.alertList.adapter?.notifyDataSetChanged()
        binding!!.alertList.scrollToPosition(0)
        binding!!.alertList.scheduleLayoutAnimation()

        binding!!.alertList.itemAnimator?.isRunning {
            a()
        }
    }

    /**
     * Returns a header followed by its rows, with the header's count equal to the number of rows
     * after it, which removeAlertHeader relies on. A null list gives the header (count 1) plus the
     * override text or "Error loading alerts"; an empty list gives the header (count 1) plus "No
     * alerts"; three alerts give a header with count 3 plus those three.
     */
    private fun buildAlertItems(name : String, iList: Array<Alert>?, index : Int, overrideMessage : String?) : List<Alert> {
        if (iList == null) {
            val r : MutableList<Alert> = mutableListOf(HeaderAlert(name, index, 1))
            r.add(MessageAlert(overrideMessage ?: "Error loading alerts"))
            return r
        }

        if (iList.isEmpty()) {
            val r : MutableList<Alert> = mutableListOf(HeaderAlert(name, index, 1))
            r.add(MessageAlert(overrideMessage ?: "No alerts"))
            return r
        }
        var l : List<Alert> = listOf(HeaderAlert(name, index, iList.size))
        l = l + iList

        return l
    }

    private fun addHeaderAlerts(items : List<Alert>) {
        Log.d("AlertsFragment", "Adding alerts for: ${(items[0] as HeaderAlert).name}, at index: ${(items[0] as HeaderAlert).index}")

        // Inserts before the first existing header with a larger index, or at the end, so sections
        // stay sorted by index with -1 first. Example: with headers 0 and 2 present, adding header
        // 1 inserts at header 2's position.
        var insertAt = alerts.size
        var i = 0

        for (it in alerts) {
            if (it is HeaderAlert) {
                if ((items[0] as HeaderAlert).index < it.index) {
                    insertAt = i
                    break
                }
            }
            i++
        }


        alerts.addAll(insertAt, items)
        binding!!.alertList.adapter?.notifyItemRangeInserted(insertAt, items.size)

        // Scrolls only when the new section lands at the top, so that it is visible.
        if (insertAt == 0) {
            binding!!.alertList.smoothScrollToPosition(0)
        }
    }

    private fun removeAlertHeader(index : Int) {
        var i = 0
        for (it in alerts) {
            if (it is HeaderAlert) {
                if (it.index == index) {
                    // Clears the header and its count following rows; for example, a header at
                    // position 4 with count 3 clears positions 4 to 7. The method returns right
                    // away, so the loop never advances over the changed list.
                    alerts.subList(i, i + it.count + 1).clear()
                    binding!!.alertList.adapter?.notifyItemRangeRemoved(i, it.count + 1)
                    return
                }
            }
            i++
        }
    }

    /**
     * Linear scan for a header with this index; -1 finds the current-location section.
     */
    private fun hasHeader(index : Int) : Boolean {
        for (it in alerts) {
            if (it is HeaderAlert) {
                if (it.index == index) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Counts one pending lookup for each source (the current location and each shown saved
     * location) and calls a when that count drops to zero.
     */
    private fun loadAlertsForLocations(newLocation : Boolean, show: Array<Boolean>, key: String, a: () -> Unit) {
        binding!!.progressBar.visibility = View.VISIBLE
        var total = 0
        var downloaded = 0
        var pendingNoLocation = false

        // Show the progress text only if loading is still running after 100 ms
        binding!!.alertList.postDelayed({
            if (binding!!.progressBar.visibility == View.VISIBLE) {
                binding!!.progressText.visibility = View.VISIBLE
            }
        }, 100)

        fun updateDownloadProgress() {
            // Ignores callbacks that arrive after the view or context is gone, or while
            // shownAlerts reports key as flagged.
            if (context == null || binding == null || shownAlerts.isFlagged(key)) return

            // Trace: two saved locations set total to 2 ("0 of 2"). The first callback leaves
            // total at 1 and shows "1 of 2"; the second brings it to 0, hides the progress views
            // and calls a.
            if (--total <= 0) {
                binding!!.progressText.visibility = View.GONE
                binding!!.progressBar.visibility = View.GONE
                a()
                return
            }
            binding!!.progressText.text = "${++downloaded} of ${total + downloaded} downloaded"
        }

        if (newLocation) {
            binding!!.progressText.text = "$downloaded of ${++total + downloaded} downloaded"

            val lastLocation = locationService.lastLocation
            if (lastLocation == null) {
                // Counted as done once all the lookups below have been started.
                pendingNoLocation = true
            } else {
                // The callback ignores the alert array it receives and only counts one completed
                // lookup.
                lookupFipsCode(lastLocation) { updateDownloadProgress() }
            }
        }

        for (i in show.indices) {
            if (show[i]) {
                binding!!.progressText.text = "$downloaded of ${++total + downloaded} downloaded"


                val loc = locations[i].location
                lookupFipsCode(loc) { updateDownloadProgress() }
            }
        }

        // Runs after the loop, so total already includes every lookup. Example: no fix and one
        // saved location give total 2; this call drops it to 1 and shows "1 of 2", and the
        // lookup's callback then finishes the count.
        if (pendingNoLocation) {
            updateDownloadProgress()
        }
    }

    /**
     * Loads the alerts for the county of the given point.
     *
     * @param at Callback with the available alerts, or null if the alerts could not be loaded
     */
    private fun fetchAlertsForCounty(point : GeoPoint, at : (Array<Alert>?) -> Unit) {
        // Reads the code after loadFips has reported completion through lookupFipsCode.
        val fips = fipsLoader.getFips(point)

        // The first lambda reads alerts for this point and code back from the cache; the second
        // reports null.
        alertLoader.loadAlerts(point, fips,
            {
                at(alertLoader.alertCache.getAlertsFor(point, fips)) },
            { at(null) })
    }

    /**
     * Loads the fips code for a given location, then loads the alerts for its county.
     *
     * @param location Location to load a fips code for
     * @param at Callback to fetchAlertsForCounty
     */
    private fun lookupFipsCode(location : Location, at: (Array<Alert>?) -> Unit) {

        // Only latitude and longitude are carried into the GeoPoint used for both the FIPS lookup
        // and the alert lookup.
        val point = GeoPoint(location.latitude, location.longitude)
        val f = fipsLoader

        f.loadFips(
            point, fipsCache
        ) { fetchAlertsForCounty(point, at) }
    }

    private fun showNoAlertingLocations() {
        binding!!.progressText.text = "No alerting locations"
        binding!!.progressText.visibility = View.VISIBLE
    }

    /**
     * Marks a section: index is -1 for the current location or the position in locations, and
     * count is the number of rows that follow it.
     */
    class HeaderAlert(val name : String, val index : Int, val count: Int) : Alert()

    /**
     * A single text row shown under a header that has no alerts or failed to load.
     */
    class MessageAlert(val message : String) : Alert()

    inner class AlertsAdapter(private val alerts : List<Alert>) : RecyclerView.Adapter<AlertsAdapter.AlertViewHolder>() {


        /**
         * All five text views are looked up once; a missing id throws at creation instead of at
         * bind time.
         */
        inner class AlertViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val root: View = v
            val eventView : TextView = itemView.findViewById<TextView>(ResIds.alertEvent)!!
            val areasView : TextView = itemView.findViewById<TextView>(ResIds.alertAreas)!!
            val titleView : TextView = itemView.findViewById<TextView>(ResIds.alertTitle)!!
            val urgencyView : TextView = itemView.findViewById<TextView>(ResIds.alertUrgency)!!
            val severityView : TextView = itemView.findViewById<TextView>(ResIds.alertSeverity)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlertViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(ResLayouts.alertItem, parent, false)
            return AlertViewHolder(view)
        }

        override fun getItemCount(): Int {
            return alerts.size
        }

        override fun onBindViewHolder(holder: AlertViewHolder, position: Int) {
            bindAlert(holder, position)
        }

        /**
         * Holders are reused across all three row kinds, so each branch sets padding, visibility,
         * background and click listener explicitly to overwrite what an earlier binding left.
         */
        private fun bindAlert(holder: AlertViewHolder, i : Int) {

            val cardView = holder.root as CardView
            val alert = alerts[i]

            if (alert is HeaderAlert) {
                cardView.useCompatPadding = false
                holder.eventView.visibility = View.VISIBLE
                holder.areasView.visibility = View.GONE
                holder.titleView.visibility = View.GONE

                holder.eventView.text = alert.name
                cardView.setCardBackgroundColor(ContextCompat.getColor(context!!, Values.headerBackground))
                holder.itemView.setOnClickListener(null)
                return
            }

            if (alert is MessageAlert) {
                cardView.useCompatPadding = true
                holder.eventView.visibility = View.GONE
                holder.areasView.visibility = View.VISIBLE
                holder.titleView.visibility = View.GONE

                holder.areasView.text = alert.message
                cardView.setCardBackgroundColor(ContextCompat.getColor(context!!, Values.cardBackground))
                holder.itemView.setOnClickListener(null)
                return
            }

            cardView.useCompatPadding = true
            holder.eventView.visibility = View.VISIBLE
            holder.areasView.visibility = View.VISIBLE
            holder.titleView.visibility = View.VISIBLE

            holder.eventView.text = alert.event
            holder.areasView.text = String.format("Areas affected: %s", alert.areaDesc)
            if (alert.title != null) {
                // Example: event "Flood Warning" and title "Flood Warning issued by X" give
                // "Issued by X": indexOf finds "issued", the substring skips its first letter, and
                // the format adds a capital I.
                if (alert.title.contains("${alert.event} issued")) {
                    val issued = alert.title.indexOf("issued")
                    holder.titleView.text = String.format("I%s", alert.title.substring(issued + 1))
                }
                else {
                    holder.titleView.text = alert.title
                }
            }
            else {
                holder.titleView.text = alert.title
            }
            holder.urgencyView.text = alert.urgency.name
            holder.severityView.text = alert.severity.name

            cardView.setCardBackgroundColor(ContextCompat.getColor(context!!, Values.cardBackground))

            // Position is read at click time because rows shift as sections are inserted and
            // removed.
            holder.itemView.setOnClickListener {
                val intent = Intent(context, AlertActivity::class.java)

                val header = findHeaderFor(alerts[holder.bindingAdapterPosition])
                if (header != null) {
                    // Header -1 sends the service's current fix, if there is one; otherwise the
                    // saved location's coordinates are sent, both as strings.
                    if (header.index == -1) {
                        val loc = LocationService.getInstance(context).lastLocation
                        if (loc != null) {
                            intent.putExtra("latitude", loc.latitude.toString())
                            intent.putExtra("longitude", loc.longitude.toString())
                        }
                    }
                    else {
                        val loc = locations[header.index]
                        intent.putExtra("latitude", loc.latitude.toString())
                        intent.putExtra("longitude", loc.longitude.toString())
                    }
                }

                intent.putExtra("alert", alerts[holder.bindingAdapterPosition] as Serializable)
                startActivity(intent)
            }
        }

        /**
         * Walks the list, remembering the last header seen, and returns it at the first row
         * identical (===) to a, so equal but distinct alerts are not mixed up; null if a is a
         * header or absent.
         */
        private fun findHeaderFor(a : Alert) : HeaderAlert? {
            var lastHeader : HeaderAlert? = null
            for (it in alerts) {
                if (it is HeaderAlert) {
                    lastHeader = it
                }
                else if (it === a) {
                    return lastHeader
                }
            }

            return null
        }
    }

    /**
     * Registered by enableAlerts for the PERMISSION_RESULT and DISABLE_SERVICE actions, and
     * unregisters itself after handling one broadcast.
     */
    inner class PermissionReceiver(val missing : Array<String>, val context : Context) : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) {
            Log.d("PermissionReceiver", "onReceive called with intent[$intent]")

            when (intent.action) {
                "com.solriria.weatherhere.PERMISSION_RESULT" -> {
                    val grantedPermissions = intent.getStringArrayExtra("EXTRA_PERMISSIONS_GRANTED")
                    grantedPermissions?.forEach { Log.d("PermissionReceiver", "onReceive: granted = $it") }
                    val deniedPermissions = intent.getStringArrayExtra("EXTRA_PERMISSIONS_DENIED")
                    deniedPermissions?.forEach { Log.d("PermissionReceiver", "onReceive: denied = $it") }

                    if (deniedPermissions!!.isEmpty()) {

                        // Everything requested was granted, but some permissions may still be
                        // missing, such as activity recognition left out of the first request; it
                        // unregisters and runs enableAlerts again, returning early so the final
                        // unregister is not repeated.
                        val stillMissing = locationService.getMissingPermissions(true)
                        if (stillMissing.isNotEmpty()) {
                            context.unregisterReceiver(this)
                            enableAlerts(context, false)
                            return
                        }

                        startLocationService(context, true, true)
                        refreshAlerts(true)
                    }
                    else {
                        binding!!.autoLocationSwitch.isChecked = false
                        // Each denial message lists an explanation for every permission that was
                        // missing when this receiver was created.
                        val debugInfo = describePermissions(missing)
                        var message = "\nPlease give access to all permissions to use location based alerts.\n\nIf you deny more than once Android will not allow the app to request again and you will have to enable the permissions manually in the device settings to use this feature."
                        for (it in debugInfo) {
                            message += "\n\n$it"
                        }

                        val dialog = TextDialogFragment().configure(null, message, 1)
                        try {
                            dialog.show(parentFragmentManager, "textDialog")
                        }
                        catch (ex : IllegalStateException) {
                            ex.printStackTrace()
                        }
                    }
                }
                "com.solriria.weatherhere.DISABLE_SERVICE" -> {
                    binding!!.autoLocationSwitch.isChecked = false
                }
            }

            // One-shot receiver: each enableAlerts round registers a new one.
            context.unregisterReceiver(this)
        }
    }

    /**
     * Checks notification permission first, then location permissions, and starts the service and
     * refreshes only when none is missing; the permission steps come back here through the
     * launcher or PermissionReceiver.
     */
    private fun enableAlerts(context: Context, p: Boolean = true) {
        // Notification permission comes first. Granting it re-enters enableAlerts through
        // enableAlertsPermissionLauncher, which then moves on to the location permissions.
        if (needsNotificationPermission()) {
            enableAlertsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }

        val missing = locationService.getMissingPermissions(true)
        if (missing.isNotEmpty()) {

            // Registered on the given context as not exported, so only broadcasts from this app
            // reach it.
            val receiver = PermissionReceiver(missing, context)
            val filter = IntentFilter("com.solriria.weatherhere.PERMISSION_RESULT")
            filter.addAction("com.solriria.weatherhere.DISABLE_SERVICE")
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

            // These actions match the receiver's filter and are handed to
            // PermissionRequestActivity for reporting the outcome.
            val permissionResult = Intent("com.solriria.weatherhere.PERMISSION_RESULT")
            val disableService = Intent("com.solriria.weatherhere.DISABLE_SERVICE")


            // On API 29 and later, when background location and activity recognition are both
            // missing, activity recognition is left out of this request; PermissionReceiver's
            // recheck then finds it still missing and starts another round.
            if (Build.VERSION.SDK_INT >= 29
                &&
                missing.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                &&
                missing.contains(Manifest.permission.ACTIVITY_RECOGNITION)) {

                val requestsWorkAroundBug = missing.toList() - listOf(Manifest.permission.ACTIVITY_RECOGNITION)


                PermissionRequestActivity.requestPermissions(
                    context,
                    permissionResult,
                    disableService,
                    requestsWorkAroundBug.toTypedArray(),
                    null,
                    null,
                    false
                )

                Toast.makeText(context, "Please allow all the time location", Toast.LENGTH_LONG).show()
                return
            }

            PermissionRequestActivity.requestPermissions(
                context,
                permissionResult,
                disableService,
                missing,
                null,
                null,
                false
            )

            return
        }

        // All permissions are present: the switch shows on, the service starts with a
        // high-priority first update and the sync, and the list is patched.
        binding!!.autoLocationSwitch.isChecked = true
        startLocationService(context, true, true)
        refreshAlerts(true)
    }



    companion object {

        /**
         * Maps each permission to a user-facing explanation in the same order; an unrecognized
         * permission maps to an empty string, which still adds a blank paragraph to the denial
         * dialog.
         */
        fun describePermissions(missingPermissions : Array<String>) : Array<String> {
            return Array(missingPermissions.size) { i ->
                when(missingPermissions[i]) {
                    Manifest.permission.ACCESS_FINE_LOCATION -> {
                        "Location\n\nThe basic permission needed for location based alerts."
                    }
                    Manifest.permission.ACTIVITY_RECOGNITION -> {
                        "Activity Recognition\n\nActivity information improves battery life by reducing how frequently the app checks your location based on your activity."
                    }
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION -> {
                        "Background Location\n\nTo provide location based alerts the app needs to know when your location changes even when your not not using the app."
                    }
                    else -> {""}
                }
            }
        }

        /**
         * Saves a new config into the shared LocationService (100 m minimum change and accuracy,
         * activity recognition, network and GPS), sends its success and failure results to
         * LocationServiceReceiver under two actions, then starts listening; highPri sets
         * doHighPriorityUpdateWhenStarting.
         */
        fun startLocationService(context: Context, highPri: Boolean, addSync: Boolean) {

            val success = Intent(context, LocationServiceReceiver::class.java)
            success.action = "com.solriria.weatherhere.LOCATION_FOUND"

            val fail = Intent(context, LocationServiceReceiver::class.java)
            fail.action = "com.solriria.weatherhere.SERVICE_FAILURE"

            val config = LocationService.LocationConfig().apply {
                minChangeInMeters = 100f
                accuracyMeters = 100f
                useActivityRecognition = true
                requiresNetwork = true
                useGpsProvider = true
                doHighPriorityUpdateWhenStarting = highPri
            }

            val service = LocationService.getInstance(context)
            service.saveConfig(config)

            service.setLocationCallback(success)
            service.setFailureCallback(fail)
            service.startListening()

            if (addSync) {
                SyncAlertsWorker.companion.setSync(context)
            }
        }

        /**
         * Clears the failure callback and service state, then removes the sync only if no saved
         * location, read fresh from storage, is alerting.
         */
        fun stopLocationService(context: Context) {

            val ls = LocationService.getInstance(context)
            ls.setFailureCallback(null)
            ls.stopListening()
            ls.clearState()

            for (it in LocationsFragment.getSavedLocations(context)) {
                if (it.isAlerting) return
            }

            SyncAlertsWorker.companion.removeSync(context)
        }
    }
}
