/*
 * Shows the instructions step of the profile flow with a single start button. onCreateView finds
 * the wrapper and the button, sends clicks here, and moves the wrapper below the status bar and
 * top bar through a window insets listener. Pressing start sets action to 1 on the activity-scoped
 * ProfileViewModel data and passes that object to update.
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

// Profile step showing the instructions and a start button
class ProfileInstructionsFragment: BaseFragment(), View.OnClickListener {

    companion object {
        const val EXTRA_NAME_GET_STARTED = "extra_name_get_started"
        private const val TAG = "ProfileInstFrag"
    }
    private lateinit var mStartBtn: Button
    private lateinit var mWrapper: LinearLayout

    // Profile ViewModel shared with the hosting activity
    private val mProfileViewModel: ProfileViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // CREATE: get UI references
        mWrapper = mRootLayout.findViewById<LinearLayout>(R.id.profileInstructions_wrapper)
        mStartBtn = mRootLayout.findViewById<Button>(R.id.profileInstructions_btn)
        mStartBtn.setOnClickListener(this)

        // LAYOUT: top window insets
        ViewCompat.setOnApplyWindowInsetsListener(mWrapper) { view, insets ->
            setMarginTop(mWrapper, insets.systemWindowInsetTop + this.resources.getDimension(R.dimen.topBar_height).toInt())

            insets
        }
        requestApplyInsetsWhenAttached(mWrapper)

        return mRootLayout
    }

    override fun onResume() {
        super.onResume()

        Log.d(TAG, "onResume()")
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.profileInstructions_btn -> {
                Log.d(TAG, "profileInstructions_btn clicked")
                // Only action is written here, and step keeps whatever value the data already
                // held. If the value is null, the write is skipped and update receives null.
                mProfileViewModel.data.value?.action = 1

                // update
                mProfileViewModel.update(mProfileViewModel.data.value)
            }
        }
    }

    override fun layoutId(): Int {
        return R.layout.fragment_profile_instructions
    }

    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {
    }
}
