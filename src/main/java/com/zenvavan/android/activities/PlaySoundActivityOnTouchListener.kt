/*
 * Keeps the parent from intercepting touches between press and release so the touched view gets
 * the whole gesture, and forwards each event to it.
 */
package com.zenvavan.android.activities

import android.view.MotionEvent
import android.view.View

internal object PlaySoundActivityOnTouchListener : View.OnTouchListener
{
    override fun onTouch(v: View?, event: MotionEvent?): Boolean
    {
        when (event!!.action)
        {
            MotionEvent.ACTION_DOWN ->
            {
                v!!.parent.requestDisallowInterceptTouchEvent(true)
            }

            MotionEvent.ACTION_UP ->
            {
                v!!.parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        v!!.onTouchEvent(event)

        // Consumes the event whatever onTouchEvent returned.
        return true
    }
}
