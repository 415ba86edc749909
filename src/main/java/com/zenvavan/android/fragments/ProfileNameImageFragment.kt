/*
 * Binds a skip button and a next button on a layout inflated by the base class, and reports which
 * one was tapped through a profile view model shared with the host activity. Each tap sets step 0
 * on the model's current profile data, sets action 0 for skip or 1 for next, and hands that same
 * object back to update.
 */
package com.zenvavan.android.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.activityViewModels
import com.zenvavan.android.R
import com.zenvavan.android.santilib.model.ProfileData
import com.zenvavan.android.viewmodels.ProfileViewModel

class ProfileNameImageFragment : BaseFragment(), View.OnClickListener {

  private lateinit var mSkipBtn: Button
  private lateinit var mNextBtn: Button

  /**
   * Scoped to the host activity, so other fragments of that activity work on the same profile
   * data.
   */
  private val mProfileViewModel: ProfileViewModel by activityViewModels()

  companion object {
    private const val TAG = "OnboardNmImgFrag"
  }

  override fun layoutId(): Int = R.layout.fragment_profile_name_image

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    super.onCreateView(inflater, container, savedInstanceState)
    // do not add anything above

    mSkipBtn = mRootLayout.findViewById(R.id.profileNameImage_skipBtn)
    mNextBtn = mRootLayout.findViewById(R.id.profileNameImage_nextBtn)

    mSkipBtn.setOnClickListener(this)
    mNextBtn.setOnClickListener(this)
    return mRootLayout
  }

  override fun onResume() {
    super.onResume()
    Log.d(TAG, "onResume()")
  }

  override fun onClick(v: View?) {
    when (v?.id) {
      R.id.profileNameImage_skipBtn -> {
        Log.d(TAG, "profileNameImage_skipBtn*** clicked")
        // step 0, action 0: skip
        mProfileViewModel.data.value?.step = 0
        mProfileViewModel.data.value?.action = 0
        mProfileViewModel.update(mProfileViewModel.data.value)
      }

      R.id.profileNameImage_nextBtn -> {
        Log.d(TAG, "profileNameImage_nextBtn*** clicked")
        // step 0, action 1: next
        mProfileViewModel.data.value?.step = 0
        mProfileViewModel.data.value?.action = 1
        mProfileViewModel.update(mProfileViewModel.data.value)
      }
    }
  }

  /**
   * Ignores every message it receives.
   */
  override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {}
}
