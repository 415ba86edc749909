package com.zenvavan.android.start

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.clj.fastble.SantiDeviceStandIn
import com.zenvavan.android.AndroidHost
import com.zenvavan.android.R
import com.zenvavan.android.activities.MainActivity
import com.zenvavan.android.dialogs.ProgressBarDialog

/** The steps a user takes from the launcher that the start and connect tests share. */

/** Launcher, permissions allowed, until MainActivity's Connect tab lists the stand-in. */
fun AndroidHost.openConnectTab(): MainActivity {
    launch()
    answerPermissions(allow = true)
    idleUntil(5000) { santiItem() != null }
    return top() as MainActivity
}

/** The stand-in's card in the Connect tab's list, once shown. */
fun AndroidHost.santiItem(): View? =
    top().findViewById<RecyclerView>(R.id.vp_connect_availableSantis)?.takeIf { it.isShown }?.getChildAt(0)

/** Taps the card's connect button and waits until the progress dialog has come and gone. */
fun AndroidHost.tapConnect() {
    santiItem()!!.findViewById<View>(R.id.ll_itemSanti_connectIcon).performClick()
    idleUntil(1000) { dialog(ProgressBarDialog::class.java) != null }
    idleUntil(3000) { dialog(ProgressBarDialog::class.java) == null }
}

/** Launcher to Home with the stand-in connected: connect, then "Let's go". */
fun AndroidHost.openHomeConnected(): MainActivity {
    val main = openConnectTab()
    tapConnect()
    click(R.id.btn_connect_letsGo)
    check(SantiDeviceStandIn.isConnected() && tab() == MainActivity.FRAGMENT_HOME_INDEX)
    return main
}

/** The page MainActivity's pager shows. */
fun AndroidHost.tab(): Int = top().findViewById<ViewPager2>(R.id.vp_main).currentItem

/** Taps the view with [id] on the front activity and lets the app react. */
fun AndroidHost.click(id: Int) {
    top().findViewById<View>(id).performClick()
    idle(200)
}
