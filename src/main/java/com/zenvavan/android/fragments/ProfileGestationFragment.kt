/*
 * Shows the gestation information step of the profile flow. Unlike the other profile steps here,
 * it registers no click listeners and uses no ViewModel, and its only setup is the top margin of
 * the info container.
 */
package com.zenvavan.android.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.view.ViewCompat

import com.zenvavan.android.R

// Profile step showing the gestation information screen
class ProfileGestationFragment: BaseFragment(), View.OnClickListener {

    companion object {
        private const val TAG = "ProfileGestFrag"
    }

    private lateinit var mInfoContainer: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // LAYOUT: top window insets
        mInfoContainer = mRootLayout.findViewById<LinearLayout>(R.id.profileGestation_infoContainer)
        // set listener
        ViewCompat.setOnApplyWindowInsetsListener(mInfoContainer) { view, insets ->
            setMarginTop(mInfoContainer, insets.systemWindowInsetTop + this.resources.getDimension(R.dimen.topBar_height).toInt())

            insets
        }
        // Requests an insets pass so the listener above gets values for this container.
        requestApplyInsetsWhenAttached(mInfoContainer)

        return mRootLayout
    }

    override fun onResume() {
        super.onResume()

        Log.d(TAG, "onResume()")
    }

    override fun onClick(v: View?) {
        when (v?.id) {

        }
    }

    override fun layoutId(): Int {
        return R.layout.fragment_profile_gestation
    }

    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {
    }
}
