/*
 * Shows Santi devices in a RecyclerView with one row per device. Each row shows a display name;
 * connected devices also show their file count, free space and a Disconnect control, while the
 * others show blank texts and a Connect control. Taps on the connect, disconnect and edit areas go
 * to onClick with the row view, the current adapter position and the id of the tapped layout.
 * update replaces the list contents in place and lets SantiDiffCallback decide which rows change.
 */
package com.zenvavan.android.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.zenvavan.android.R
import com.zenvavan.android.santilib.model.Santi

/**
 * items is the caller's own ArrayList, and update clears and refills it, so the caller sees those
 * changes too.
 */
class SantiAdapter(
    private val items:ArrayList<Santi>,
    private val context: Context,
    private val onClick:(view:View, pos:Int, id: Int) -> Unit,
): RecyclerView.Adapter<SantiAdapter.ViewHolder>() {
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_santi, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Drops the " Streaming" suffix, e.g. "Santi Streaming" becomes "Santi"; if that leaves an
        // empty or null name, the next line falls back to the original name.
        val santiName = items[holder.adapterPosition].name?.replace(" Streaming", "")
        val santiBleName = if (santiName.isNullOrEmpty()) items[holder.adapterPosition].name else santiName

        // Checks whether the name already ends in the device id taken from the MAC: for
        // "AA:BB:CC:DD:EE:FF", takeLast(5) is "EE:FF", which becomes "EEFF", so "Santi EEFF"
        // matches.
        val isMacFound = if (items[holder.adapterPosition].mac != null) {
            santiBleName?.contains(items[holder.adapterPosition].mac?.takeLast(5)?.replace(":", "").toString()) ?: false
        } else {
            false
        }

        Log.d(TAG, "mac address(${items[holder.adapterPosition].mac}) found in device name: $isMacFound")
        if (isMacFound) {
            holder.view.findViewById<TextView>(R.id.tv_itemSanti_info_name).text = santiBleName
        } else {
            val tokens = items[holder.adapterPosition].mac?.takeLast(5)?.replace(":","")
            holder.view.findViewById<TextView>(R.id.tv_itemSanti_info_name).text = "${tokens} $santiBleName"
        }

        // Only the value 1 counts as connected; 0 or any other value shows the disconnected layout
        // with blank file count and free space.
        if (items[holder.adapterPosition].connected == 1) {
            holder.view.findViewById<TextView>(R.id.tv_itemSanti_info_fileCnt).text = "${items[holder.adapterPosition].fileCnt} ${context.resources.getString(R.string.santi_files_count)}"
            holder.view.findViewById<TextView>(R.id.tv_itemSanti_info_availableSpace).text = "${items[holder.adapterPosition].availableSpace}${context.resources.getString(R.string.santi_available_space)}"
            holder.view.findViewById<TextView>(R.id.tv_itemSanti_connectText).text = context.resources.getString(R.string.Disconnect)
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSanti_connectIcon).visibility = View.GONE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSanti_disconnectIcon).visibility = View.VISIBLE
        } else {
            holder.view.findViewById<TextView>(R.id.tv_itemSanti_info_fileCnt).text = context.resources.getString(R.string.empty)
            holder.view.findViewById<TextView>(R.id.tv_itemSanti_info_availableSpace).text = context.resources.getString(R.string.empty)
            holder.view.findViewById<TextView>(R.id.tv_itemSanti_connectText).text = context.resources.getString(R.string.Connect)
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSanti_connectIcon).visibility = View.VISIBLE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemSanti_disconnectIcon).visibility = View.GONE
        }
        // Listeners are set again on every bind and read adapterPosition when the tap happens, so
        // they report the row's current position rather than the position it had at bind time.
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSanti_connectIcon).setOnClickListener {
            onClick(holder.view, holder.adapterPosition, R.id.ll_itemSanti_connectIcon)
        }
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSanti_disconnectIcon).setOnClickListener {
            onClick(holder.view, holder.adapterPosition, R.id.ll_itemSanti_disconnectIcon)
        }
        holder.view.findViewById<LinearLayout>(R.id.ll_itemSanti_edit).setOnClickListener {
            onClick(holder.view, holder.adapterPosition, R.id.ll_itemSanti_edit)
        }
    }

    class ViewHolder(val view:View): RecyclerView.ViewHolder(view)

    /**
     * The diff must run before clear, because SantiDiffCallback reads items as the old list;
     * santis must also be a different list from items, or clear would empty both.
     */
    fun update(santis:ArrayList<Santi>) {
        val diff = SantiDiffCallback(items, santis)
        val result = DiffUtil.calculateDiff(diff)
        items.clear()
        items.addAll(santis)
        /**
         * Dispatched only after items holds the new contents, so the resulting notify calls bind
         * against the new data.
         */
        result.dispatchUpdatesTo(this)
    }

    companion object {
        private const val TAG = "SantiAdapter"
    }
}
