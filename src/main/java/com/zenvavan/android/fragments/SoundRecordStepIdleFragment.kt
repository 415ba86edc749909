/*
 * Shows the first recording page, a single start button. On a tap it checks and requests
 * RECORD_AUDIO. If permission is already granted, it reports the start to its parent fragment by
 * calling the parent's onActivityResult directly with the start flag in an Intent. create() is the
 * factory; it stores the given RecordingStep as a parcelable under "args_bundle".
 */
package com.zenvavan.android.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import com.zenvavan.android.R
import com.zenvavan.android.santilib.model.RecordingStep
import com.zenvavan.android.utils.Permission

class SoundRecordStepIdleFragment : BaseFragment(), View.OnClickListener {

    private lateinit var mRecordingStartButton: ImageButton

    companion object {
        private const val TAG = "SoundRecordStepIdle"

        const val EXTRA_NAME_RECORD_START = "extra_name_record_start"

        fun create(recordingStep: RecordingStep): SoundRecordStepIdleFragment {
            val fragment = SoundRecordStepIdleFragment()
            // A capacity of 1 matches the single argument stored.
            fragment.arguments = Bundle(1).apply {
                putParcelable("args_bundle", recordingStep)
            }
            return fragment
        }
    }

    override fun layoutId(): Int = R.layout.fragment_sound_record_step_idle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        mRecordingStartButton = mRootLayout.findViewById(R.id.ib_soundRecordStepIdle_recordStartBtn)
        mRecordingStartButton.setOnClickListener(this)

        return mRootLayout
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")
    }

    /**
     * Messages are ignored, so back presses on this page are handled by the parent.
     */
    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ib_soundRecordStepIdle_recordStartBtn -> {
                Log.d(TAG, "ib_soundRecordStep1_recordStartBtn clicked")
                // If the fragment is detached there is no activity, so the tap does nothing.
                activity?.also {
                    val permissionsRequest = listOf(Manifest.permission.RECORD_AUDIO)
                    val status = Permission.checkAndRequestPermissions(requireActivity(), permissionsRequest)
                    // If permission is not yet granted, nothing is sent; the user must tap again
                    // after granting it.
                    if (status) {
                        val i = Intent().apply {
                            putExtra(EXTRA_NAME_RECORD_START, true)
                        }
                        // The parent matches targetRequestCode against its request codes.
                        // REQUEST_CODE_STEP_IDLE is the code whose branch reads the start flag and
                        // moves to the recording page.
                        parentFragment?.onActivityResult(this.targetRequestCode, Activity.RESULT_OK, i)
                    }
                }
            }
        }
    }
}
