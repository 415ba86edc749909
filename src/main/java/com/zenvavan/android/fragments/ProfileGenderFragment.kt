/*
 * Shows the gender step of the profile flow and reports the user's choice to the activity-scoped
 * ProfileViewModel. onCreateView finds three buttons and sends all their clicks to this fragment's
 * onClick. It also pushes the info container below the status bar and top bar through a window
 * insets listener. Each click writes step and action into the shared ViewModel data and passes the
 * same object back through update, so anything else holding this ViewModel sees the change.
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

// Profile step where the user picks male or female, or skips the choice
class ProfileGenderFragment: BaseFragment(), View.OnClickListener {

    companion object {
        private const val TAG = "OnboardGenderFrag"
    }
    /**
     * These are set in onCreateView, and reading any of them before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mMaleBtn: Button
    private lateinit var mFemaleBtn: Button
    private lateinit var mSkipBtn: Button
    private lateinit var mInfoContainer: LinearLayout

    // Profile ViewModel shared with the hosting activity
    private val mProfileViewModel: ProfileViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This runs before the lookups below, which all read mRootLayout.
        super.onCreateView(inflater, container, savedInstanceState)

        // CREATE: get UI references
        mMaleBtn = mRootLayout.findViewById<Button>(R.id.profileGender_maleBtn)
        mFemaleBtn = mRootLayout.findViewById<Button>(R.id.profileGender_femaleBtn)
        mSkipBtn = mRootLayout.findViewById<Button>(R.id.profileGender_skipBtn)

        // set OnClickListeners
        mMaleBtn.setOnClickListener(this)
        mFemaleBtn.setOnClickListener(this)
        mSkipBtn.setOnClickListener(this)

        // LAYOUT: top window insets
        mInfoContainer = mRootLayout.findViewById<LinearLayout>(R.id.profileGender_infoContainer)
        // set listener
        ViewCompat.setOnApplyWindowInsetsListener(mInfoContainer) { view, insets ->
            setMarginTop(mInfoContainer, insets.systemWindowInsetTop + this.resources.getDimension(R.dimen.topBar_height).toInt())
            insets
        }
        requestApplyInsetsWhenAttached(mInfoContainer)  // request new set of insets

        return mRootLayout
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.profileGender_maleBtn -> {
                Log.d(TAG, "profileGendere_maleBtn clicked")
                // If data has no value yet, the safe calls skip both writes and update receives
                // null.
                mProfileViewModel.data.value?.step = 1
                mProfileViewModel.data.value?.action = 1

                mProfileViewModel.update(mProfileViewModel.data.value)
            }
            R.id.profileGender_femaleBtn -> {
                Log.d(TAG, "profileGendere_femaleBtn clicked")
                mProfileViewModel.data.value?.step = 1
                mProfileViewModel.data.value?.action = 1

                mProfileViewModel.update(mProfileViewModel.data.value)

            }
            R.id.profileGender_skipBtn -> {
                Log.d(TAG, "profileGendere_femaleBtn clicked")
                mProfileViewModel.data.value?.step = 1
                // Skip differs from both gender buttons only in writing action 0 instead of 1.
                mProfileViewModel.data.value?.action = 0

                mProfileViewModel.update(mProfileViewModel.data.value)

            }
        }
    }

    override fun layoutId(): Int {
        return R.layout.fragment_profile_gender
    }

    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {
    }
}
