/*
 * Shows the connect step of the profile flow: BaseFragment inflates layoutId, and onCreateView
 * returns mRootLayout. Only onResume does anything else, writing a log line. The activity-scoped
 * ProfileViewModel is declared but never read. update ignores its arguments, and onClick matches
 * no view id, so clicks have no effect.
 */
package com.zenvavan.android.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.zenvavan.android.R
import com.zenvavan.android.viewmodels.ProfileViewModel

class ProfileConnectFragment : BaseFragment(), View.OnClickListener {

    companion object {
        private const val TAG = "OnboardConnectFrag"
    }

    /**
     * This is the same ProfileViewModel instance the host activity shares with its other
     * fragments.
     */
    private val mProfileViewModel: ProfileViewModel by activityViewModels()

    override fun layoutId() = R.layout.fragment_profile_connect

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return mRootLayout
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")
    }

    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {
    }

    override fun onClick(v: View?) {
        when (v?.id) {
        }
    }

}
