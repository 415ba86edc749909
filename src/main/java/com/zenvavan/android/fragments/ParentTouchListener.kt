/*
 * Blocks the parent from intercepting touches from press to release, then passes each event to the
 * view and reports it consumed.
 */
package com.zenvavan.android.fragments

import android.view.MotionEvent
import android.view.View

object ParentTouchListener: View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> v.parent.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
        }
        v.onTouchEvent(event)
        return true
    }
}
