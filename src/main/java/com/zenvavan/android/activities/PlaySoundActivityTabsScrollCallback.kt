/*
 * Listens for scroll-state changes on a RecyclerView but only defers to the base implementation,
 * adding no behavior.
 */
package com.zenvavan.android.activities

import androidx.recyclerview.widget.RecyclerView

class PlaySoundActivityTabsScrollCallback internal constructor() : RecyclerView.OnScrollListener()
{
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int)
    {
        super.onScrollStateChanged(recyclerView, newState)
    }
}
