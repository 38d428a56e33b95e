/*
 * Shows a mutable list of WLocation entries in a RecyclerView, each row holding a name,
 * coordinates, a default checkbox, an options menu and a drag handle. Tapping a row passes its
 * location to LocationsFragment.selectLocation. Menu actions change the shared list in place, then
 * call notifyDataSetChanged and fragment.onLocationsChanged. Reordering starts when the row's
 * handle calls OnStartDragListener.startDrag; DragSwipeCallback.onMove then calls moveItem, which
 * swaps entries in the same list.
 */
package com.solriria.weatherhere.location

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.resources2.Drawables
import resources.Ids
import resources.Layouts
import resources.Menus
import app.resources2.Values
import com.solriria.weatherhere.alerts.AlertRegistrar
import com.solriria.weatherhere.model.WLocation
import dialog.AddLocationDialog
import dialog.RenameLocationDialog
import dialog.TextDialogFragment
import java.util.Collections

/**
 * The locations list is changed in place by the menu actions and by moveItem, so any other holder
 * of that list sees the new order and flags.
 */
class LocationsArrayAdapter(
    private val locations: MutableList<WLocation>,
    private val startDragListener: OnStartDragListener,
    private val fragment: LocationsFragment
) : RecyclerView.Adapter<LocationsArrayAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(Layouts.locationListItem, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        bindItem(holder, position)
    }

    /**
     * Stores the WLocation on the holder so the click listener and clearView can read it later.
     * Listeners are set again on every bind, replacing those left from the item the holder showed
     * before.
     */
    fun bindItem(holder: ViewHolder, position: Int) {
        holder.location = locations[position]
        holder.itemView.setBackgroundResource(if (locations[position].isActivated) Drawables.locationBackgroundActive else Drawables.locationBackground)
        holder.nameText.text = locations[position].displayName
        holder.gpsText.text = locations[position].coordinatesText
        // Reads holder.location when the tap happens rather than capturing position, so a recycled
        // holder reports the item it shows now.
        holder.itemView.setOnClickListener { view ->
            fragment.selectLocation(
                holder.location!!.location,
                holder.location!!.displayName,
                holder.location!!.detailText
            )
        }
        // Pressing the handle starts a manual drag, since long-press dragging is disabled
        holder.dragHandle.setOnTouchListener { view, motionEvent ->
            if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
                startDragListener.startDrag(holder)
            }
            // Returning false leaves the touch unconsumed, so the handle's normal touch handling
            // still runs.
            return@setOnTouchListener false
        }
        // Only the default location shows the checkbox, always checked; other rows hide it with
        // GONE, so it takes no space.
        if (locations[position].isDefault) {
            holder.checkBox.visibility = View.VISIBLE
            holder.checkBox.isChecked = true
        } else {
            holder.checkBox.visibility = View.GONE
        }
        holder.menuButton.setOnClickListener {
            // bindingAdapterPosition is read on each tap, not taken from the bound position,
            // because a drag may have moved the row since binding.
            fragment.setSelectedPosition(holder.bindingAdapterPosition)
            val popupMenu = PopupMenu(it.context, it)
            popupMenu.inflate(Menus.locationOptions)
            // The second menu item, picked by index, is labelled from the current default flag.
            popupMenu.menu.getItem(1).title =
                if (locations[holder.bindingAdapterPosition].isDefault) "Remove as Default" else "Set as Default"
            popupMenu.setOnMenuItemClickListener { menuItem ->
                val id = menuItem.itemId
                if (id == Ids.actionDetails) {
                    showDetails(locations[holder.bindingAdapterPosition])
                } else if (id == Ids.actionRenameLocation) {
                    // The local val shadows the adapter's fragment field, which is why the
                    // LocationsFragment is reached through this.fragment.
                    val fragment = RenameLocationDialog()
                    fragment.setTargetFragment(this.fragment, 0)
                    fragment.show(this.fragment.parentFragmentManager, null)
                } else if (id == Ids.actionAddLocation) {
                    val fragment = AddLocationDialog()
                    fragment.setTargetFragment(this.fragment, 0)
                    fragment.show(this.fragment.parentFragmentManager, null)
                } else if (id == Ids.actionToggleDefault) {
                    // Only one location can be the default at a time
                    if (locations[holder.bindingAdapterPosition].isDefault) {
                        locations[holder.bindingAdapterPosition].isDefault = false
                    } else {
                        for (location in locations) {
                            location.isDefault = false
                        }
                        locations[holder.bindingAdapterPosition].isDefault = true
                    }
                    // Every row is rebound because clearing the defaults can change the checkbox
                    // on any row.
                    notifyDataSetChanged()
                    this.fragment.onLocationsChanged()
                } else if (id == Ids.actionToggleAlerts) {
                    val location = locations[holder.bindingAdapterPosition]
                    location.isAlerting = !location.isAlerting
                    // Sends "post" when alerting has just been turned on and "delete" when it has
                    // been turned off, along with the location's location value.
                    AlertRegistrar.sendLocationRequest(
                        this.fragment.context,
                        if (location.isAlerting) "post" else "delete",
                        location.location
                    )
                    notifyDataSetChanged()
                    this.fragment.onLocationsChanged()
                }
                return@setOnMenuItemClickListener true
            }
            popupMenu.show()
        }
    }

    override fun getItemCount(): Int {
        return locations.size
    }

    /**
     * findViewById with !! throws when the holder is created if the layout lacks any of these ids.
     * location stays null until bindItem runs.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(Ids.locationName)!!
        val gpsText: TextView = view.findViewById(Ids.locationGps)!!
        val checkBox: CheckBox = view.findViewById(Ids.locationDefault)!!
        val menuButton: ImageView = view.findViewById(Ids.locationMenu)!!
        val dragHandle: ImageView = view.findViewById(Ids.locationDragHandle)!!
        var location: WLocation? = null
    }

    /**
     * Allows vertical dragging only. Long-press and swipe are turned off, so a drag begins only
     * from the handle through startDrag.
     */
    class DragSwipeCallback : ItemTouchHelper.Callback() {
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            // A row that is being dragged gets the drag background; clearView restores the normal
            // one when the drag ends.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                (viewHolder as ViewHolder).itemView.setBackgroundResource(Values.dragBackground)
            }
            super.onSelectedChanged(viewHolder, actionState)
        }

        override fun clearView(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ) {
            // Restores the same background bindItem would choose from isActivated. This needs
            // holder.location to have been set by bindItem.
            super.clearView(recyclerView, viewHolder)
            (viewHolder as ViewHolder).itemView.setBackgroundResource(if (viewHolder.location!!.isActivated) Drawables.locationBackgroundActive else Drawables.locationBackground)
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
            // A swipe flag of 0 means rows never swipe, so onSwiped is left empty.
            return makeMovementFlags(dragFlags, 0)
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder
        ): Boolean {
            val adapter = recyclerView.adapter as LocationsArrayAdapter
            // onMove fires each time the row passes a neighbour. Dragging row 0 down two places
            // swaps (0,1) and then (1,2), which ends the same as moving it from 0 to 2.
            adapter.moveItem(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
            return true
        }

        override fun onSwiped(
            viewHolder: RecyclerView.ViewHolder,
            direction: Int
        ) {
        }

        override fun isLongPressDragEnabled(): Boolean {
            return false
        }

        override fun isItemViewSwipeEnabled(): Boolean {
            return false
        }
    }

    /**
     * Swaps the two entries, animates the move and tells the fragment on every step of a drag. It
     * always returns true.
     */
    fun moveItem(from: Int, to: Int): Boolean {
        Collections.swap(locations, from, to)
        notifyItemMoved(from, to)
        fragment.onLocationsChanged()
        return true
    }

    /**
     * Builds three labelled sections, from displayName, describe() and description, with a blank
     * line between them.
     */
    private fun showDetails(location: WLocation) {
        val message =
            "Name:\n" + location.displayName + "\n\n" + "GPS:\n" + location.describe() + "\n\n" + "Details:\n" + location.description
        TextDialogFragment().configure("Location details", message, 0).show(fragment.parentFragmentManager, null)
    }

    /**
     * Called with the holder on ACTION_DOWN on a row's drag handle.
     */
    interface OnStartDragListener {
        fun startDrag(viewHolder: RecyclerView.ViewHolder)
    }
}
