/*
 * Base for the app's full-screen dialogs: a subclass names its layout in layoutId, onCreateView
 * inflates it, and the subclass's buttons report an Int through OnCompleteListener. Codes overlap
 * across subclasses (0 means OK, disconnect, delete or overwrite), so a listener must know which
 * dialog it was given to.
 */
package com.zenvavan.android.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.zenvavan.android.R

abstract class BaseDialogFragment : DialogFragment() {
    protected lateinit var mRootLayout: View
    /**
     * This is a plain field and is not kept in the arguments, so a dialog recreated by the
     * fragment manager has no listener until setOnCompleteListener is called again.
     */
    protected var mListener: OnCompleteListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Back presses and outside taps cannot close the dialog, so it closes only through dismiss
        // calls.
        isCancelable = false
        mRootLayout = inflater.inflate(layoutId(), container, false)
        return mRootLayout
    }

    // provide listener to communicate with parent
    fun setOnCompleteListener(listener: OnCompleteListener) {
        mListener = listener
    }

    abstract fun layoutId(): Int

    // use the full-screen dialog theme
    override fun getTheme() = R.style.AlertDialogThemeFullScreen

    interface OnCompleteListener {
        fun onComplete(result: Int)
    }
}
