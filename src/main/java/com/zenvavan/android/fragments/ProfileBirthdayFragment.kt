/*
 * Shows the birthday step of the profile flow, with an enter button and a skip button.
 * BaseFragment inflates layoutId, and this class then wires both buttons to its own onClick. It
 * also sets the info container's top margin from the window insets. Skipping writes step 2 and
 * action 0 into the current value of the activity-scoped ProfileViewModel and passes it back
 * through update. The enter button only logs.
 */
package com.zenvavan.android.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.activityViewModels
import com.zenvavan.android.R
import com.zenvavan.android.viewmodels.ProfileViewModel

class ProfileBirthdayFragment : BaseFragment(), View.OnClickListener {

    companion object {
        private const val TAG = "OnboardBirthFrag"
    }

    /**
     * activityViewModels gives every fragment of the host activity the same ProfileViewModel
     * instance, so a step change made here reaches them all.
     */
    private val mProfileViewModel: ProfileViewModel by activityViewModels()
    private lateinit var mBirthdayEnterBtn: Button
    private lateinit var mSkipBtn: Button
    private lateinit var mInfoContainer: LinearLayout

    override fun layoutId() = R.layout.fragment_profile_birthday

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // mRootLayout is read only after super.onCreateView has run.
        mBirthdayEnterBtn = mRootLayout.findViewById(R.id.profileBirthday_enterBtn)
        mSkipBtn = mRootLayout.findViewById(R.id.profileBirthday_skipBtn)
        mBirthdayEnterBtn.setOnClickListener(this)
        mSkipBtn.setOnClickListener(this)

        //+ adjust top margin of mInfoContainer to account for top insets and top bar height:
        mInfoContainer = mRootLayout.findViewById(R.id.profileBirthday_infoContainer)
        // The margin is the top system inset plus topBar_height in pixels, truncated by toInt. For
        // example, an inset of 63 px and a bar of 147.0 px give 210. The insets are returned
        // unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(mInfoContainer) { _, insets ->
            setMarginTop(mInfoContainer,
                insets.systemWindowInsetTop
                        + resources.getDimension(R.dimen.topBar_height).toInt())
            insets
        }
        requestApplyInsetsWhenAttached(mInfoContainer)

        return mRootLayout
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")
    }

    /**
     * update ignores all of its arguments.
     */
    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.profileBirthday_enterBtn -> {
                Log.d(TAG, "profileBirthday_enterBtn clicked")
            }
            R.id.profileBirthday_skipBtn -> {
                Log.d(TAG, "profileBirthday_skipBtn clicked")
                // The current value is changed in place. If it is null, both assignments are
                // skipped and update is given null.
                mProfileViewModel.data.value?.step = 2
                mProfileViewModel.data.value?.action = 0
                mProfileViewModel.update(mProfileViewModel.data.value)
            }
        }
    }

}
