package com.zenvavan.android.light

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.clj.fastble.SantiDeviceStandIn
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.start.click

/** A finger put down at the first point (view coordinates), moved through the others and lifted at the last. */
fun touch(v: View, vararg points: Pair<Float, Float>) {
    val t = SystemClock.uptimeMillis()
    points.forEachIndexed { i, (x, y) ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, x, y, 0))
    }
    val (x, y) = points.last()
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + points.size * 20L, MotionEvent.ACTION_UP, x, y, 0))
}

/** The device's LED as [mode, r, g, b]. */
fun led(): List<Int> = SantiDeviceStandIn.getLed().map { it.toInt() and 0xFF }

/** Opens the Light tab and turns its pager to [page] (0 colour, 1 custom colour, 2 party); returns the page's view. */
fun AndroidHost.lightPage(page: Int): View {
    click(R.id.ib_main_bottombarLight)
    val pager = view(R.id.vp_lightHome_viewPager) as ViewPager2
    pager.currentItem = page
    idle(500)
    return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(page)!!.itemView
}

/** Opens the page's timer choices and taps [timerId]. */
fun AndroidHost.tapTimer(page: View, timerId: Int) {
    page.findViewById<View>(R.id.ll_itemLight_timerOpen).performClick()
    page.findViewById<View>(timerId).performClick()
    idle(500)
}
