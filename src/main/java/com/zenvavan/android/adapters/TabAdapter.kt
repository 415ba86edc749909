package com.zenvavan.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenvavan.android.R
import com.zenvavan.android.santilib.model.Tab

// recycler view adapter

// abstract class RecyclerView.Adapter used by RecyclerView
// to display list of items

// our data model is Tab object, we need to override
// more generic abstract methods (getItemCount() etc.)

class TabAdapter(
    private val items: ArrayList<Tab>,
    private val context: Context,
    private val listener: (Tab) -> Unit // to determine action on click
) : RecyclerView.Adapter<TabAdapter.ViewHolder>()
{
    companion object {
        private const val TAG = "TabAdapter"
    }

    // returns num of items inside Adapter
    override fun getItemCount(): Int = this.items.size

    // called upon creation of viewholder instance
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // so far just list of texts
        val view = LayoutInflater.from(this.context).inflate(
            R.layout.item_tab,
            parent,
            false
        )

        // Each row is a single TextView, looked up again on every bind.
        return ViewHolder(view)
    }

    /**
     * Each bind replaces the row's click listener, so a recycled view never reports the tab it
     * showed before.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // bind data from list at given indexed position
        holder.view.findViewById<TextView>(R.id.tv_itemTab_text).text =
            this.items[position].mText

        // bind onClick listener to tab item
        holder.view.setOnClickListener {
            // handle clicks at item position
            this.listener(this.items[position])
        }
    }

    // every Adapter needs it's ViewHolder
    // -> stores individual views of each TabAdapter
    // item so that RecyclerView can track which ones
    // are actually on screen etc.
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
