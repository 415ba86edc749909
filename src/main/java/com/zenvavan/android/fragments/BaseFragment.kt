/*
 * Abstract fragment base that inflates the layout a subclass names in layoutId and keeps its root
 * in mRootLayout. It also gives dp-to-pixel conversion, margin setters and inset requests that
 * wait for attachment. Subclasses receive messages through update, keyed by the WHAT_ codes. Each
 * view extension has a plain-function twin with its own JVM name.
 */
package com.zenvavan.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

abstract class BaseFragment: Fragment() {

    companion object {
        /**
         * Message codes passed as the what argument of update.
         */
        const val WHAT_VM_MEDIA_ITEMS          = 1
        const val WHAT_VM_MEDIA_ITEM           = 2
        const val WHAT_VM_MEDIA_BUTTON_RES     = 3
        const val WHAT_VM_MEDIA_VOLUME         = 4
        const val WHAT_BACK_PRESSED            = 5
        const val WHAT_VM_MEDIA_ITEMS_SANTI    = 6
    }

    /* View */
    protected var mIsActivityCreatedCalled: Boolean = false
    /**
     * Set only in onCreateView, so reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var mRootLayout: View

    abstract fun layoutId(): Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(layoutId(), container, false)
        mRootLayout = view
        return view
    }

    fun pxFromDp(dp: Float): Int {
        // Truncates toward zero: 10 dp at density 2.625 gives 26.25, returned as 26.
        return (dp * resources.displayMetrics.density).toInt()
    }

    fun View.setMarginTop(value: Int) {
        (layoutParams as ViewGroup.MarginLayoutParams).apply {
            topMargin = value
            // Assigning the params back makes the view lay out again with the new margin; the cast
            // throws if the parent's params hold no margins.
            layoutParams = this
        }
    }
    @JvmName("setMarginTopOf") fun setMarginTop(v: View, value: Int) = v.setMarginTop(value)

    fun View.setMarginBottom(value: Int) {
        (layoutParams as ViewGroup.MarginLayoutParams).apply {
            bottomMargin = value
            layoutParams = this
        }
    }
    @JvmName("setMarginBottomOf") fun setMarginBottom(v: View, value: Int) = v.setMarginBottom(value)

    abstract fun update(what: Int, arg1: Int, arg2: Int, obj: Any?)

    /**
     * Ensures that [View.requestApplyInsets] will be called on this [View] by waiting for it to be
     * attached to the window, if necessary.
     */
    fun View.requestApplyInsetsWhenAttached() {
        if (isAttachedToWindow) {
            // We're already attached, just request as normal.
            requestApplyInsets()
        } else {
            // We're not attached to the window, so add a listener and request when we are.
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // Removing the listener first makes the request happen once, on the first
                    // attach only.
                    v.removeOnAttachStateChangeListener(this)
                    v.requestApplyInsets()
                }
                override fun onViewDetachedFromWindow(v: View) = Unit
            })
        }
    }
    @JvmName("requestApplyInsetsWhenAttachedOf") fun requestApplyInsetsWhenAttached(v: View) = v.requestApplyInsetsWhenAttached()
}
