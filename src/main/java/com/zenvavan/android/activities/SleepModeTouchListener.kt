/*
 * Keeps the parent from intercepting a touch from ACTION_DOWN until ACTION_UP, hands every event
 * to the view's own onTouchEvent, and always reports it as consumed.
 */
package com.zenvavan.android.activities

import android.view.MotionEvent
import android.view.View

object SleepModeTouchListener : View.OnTouchListener {

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // Keep the parent from intercepting the touch between down and up
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                view.parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_UP -> {
                view.parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        view.onTouchEvent(motionEvent)
        return true
    }
}
