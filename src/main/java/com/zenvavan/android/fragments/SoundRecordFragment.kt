/*
 * Runs audio recording as a three-page ViewPager2 (idle, recording, save) inside a fragment. The
 * user cannot swipe, so pages change only when a step fragment calls this fragment's
 * onActivityResult with a request code that matches its step. The step list passed to the adapter
 * is shared state: results from the recording step are written into the save entry before the
 * pager shows it. Back presses reach the save page only while it is showing; on any other page
 * they go to SoundViewActivity.
 */
package com.zenvavan.android.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2

import com.zenvavan.android.R
import com.zenvavan.android.activities.SoundViewActivity
import com.zenvavan.android.adapters.RecordingStepsFragmentStateAdapter
import com.zenvavan.android.santilib.model.RecordingStep
import com.zenvavan.android.uamp.utils.InjectorUtils
import com.zenvavan.android.viewmodels.NavigateViewModel
import com.zenvavan.android.viewmodels.NowPlayingViewModel

import java.util.ArrayList

class SoundRecordFragment : BaseFragment() {

    /**
     * Scoped to this fragment; the factory needs a context, so it must not be read before the
     * fragment is attached.
     */
    private val mNavigateViewModel: NavigateViewModel by viewModels {
        InjectorUtils.provideNavigateViewModel(requireContext())
    }

    private val mNowPlayingViewModel: NowPlayingViewModel by viewModels {
        InjectorUtils.provideNowPlayingViewModel(requireContext())
    }

    private lateinit var mVpRecordingSteps: ViewPager2
    /**
     * Indexed by the STEP_ constants, so each entry's position must equal its step value.
     */
    private lateinit var mRecordingStepList: ArrayList<RecordingStep>

    companion object {
        private const val TAG = "SoundRecordFragment"
        // These values are ViewPager positions and list indices as well as step ids.
        const val STEP_IDLE = 0
        const val STEP_RECORDING = 1
        const val STEP_SAVE = 2

        // Each request code equals the step it comes from, so the result handler can tell which
        // page reported.
        const val REQUEST_CODE_STEP_IDLE = 0
        const val REQUEST_CODE_STEP_RECORDING = 1
        const val REQUEST_CODE_STEP_SAVE = 2
    }

    override fun layoutId(): Int = R.layout.fragment_sound_record

    /**
     * Only WHAT_BACK_PRESSED is handled; every other message is ignored.
     */
    override fun update(what: Int, arg1: Int, arg2: Int, obj: Any?) {
        when (what) {
            WHAT_BACK_PRESSED -> {
                if (mVpRecordingSteps.currentItem == STEP_SAVE) {
                    // Forward the back press to the save step fragment
                    val fragmentStateAdapter = (mVpRecordingSteps.adapter as RecordingStepsFragmentStateAdapter)
                    // The adapter's fragment list is indexed by pager position, so the current
                    // item picks the save step fragment.
                    val saveStepFragment = fragmentStateAdapter.getFragments()[mVpRecordingSteps.currentItem]
                    if (saveStepFragment != null) {
                        (saveStepFragment as BaseFragment).update(BaseFragment.WHAT_BACK_PRESSED, 0, 0, null)
                    }
                } else {
                    if (requireActivity() != null) {
                        ((requireActivity()) as SoundViewActivity).onReqBackPressed()
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Rebuilt on each onCreateView, so path data from an earlier recording is dropped when the
        // view is recreated.
        mRecordingStepList = ArrayList<RecordingStep>()
        mRecordingStepList.add(RecordingStep(STEP_IDLE, "", "", "", "","_", "mp3"))
        mRecordingStepList.add(RecordingStep(STEP_RECORDING,"", "", "", "","_", "mp3"))
        mRecordingStepList.add(RecordingStep(STEP_SAVE, "", "", "", "","_", "mp3"))

        val fragmentStateAdapter = RecordingStepsFragmentStateAdapter(
                this, childFragmentManager, mRecordingStepList
        )

        mVpRecordingSteps = mRootLayout.findViewById(R.id.vp_soundRecord_recordingSteps)
        // Without this, a swipe could skip the permission check or the recording step.
        mVpRecordingSteps.isUserInputEnabled = false // Disable user swipe
        mVpRecordingSteps.adapter = fragmentStateAdapter

        // These observers are tied to the view lifecycle and only log values.
        mNavigateViewModel.rootMediaId.observe(viewLifecycleOwner, Observer { rootMediaId ->
            rootMediaId?.also {
                Log.e(TAG, "rootMediaId: " + rootMediaId)
            }
        })

        mNowPlayingViewModel.mediaMetadata.observe(viewLifecycleOwner, Observer {
            Log.e(TAG, "mediaMetadata: " + it)
        })

        mNowPlayingViewModel.mediaButtonRes.observe(viewLifecycleOwner, Observer {
        })

        return mRootLayout
    }

    /**
     * Any result other than RESULT_OK is ignored and the current page stays.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_CODE_STEP_IDLE -> {
                if (data!!.getBooleanExtra(SoundRecordStepIdleFragment.EXTRA_NAME_RECORD_START, false)) {
                    mVpRecordingSteps.setCurrentItem(STEP_RECORDING, true)

                    // This runs only when a track seems to be playing and its id is non-empty;
                    // that id is then passed to playMediaId as recording starts.
                    if (isPlaying()) {
                        mNowPlayingViewModel.mediaMetadata.value?.also {
                            Log.e(TAG, "+++ mediaMetadata.id: " + it.id)
                            if (it.id.isNotEmpty()) {
                                mNavigateViewModel.playMediaId(it.id)
                            }
                        }
                    }
                }
            }
            REQUEST_CODE_STEP_RECORDING -> {
                if (data!!.getBooleanExtra("extra_name_record_end", false)) {
                    // Copies the recording's name and paths into the save entry. The adapter reads
                    // this entry for the save page.
                    mRecordingStepList[STEP_SAVE].mDisplayName = data.getStringExtra("extra_display_name")
                    mRecordingStepList[STEP_SAVE].mFilePath =    data.getStringExtra("extra_file_path")
                    mRecordingStepList[STEP_SAVE].mFileName =    data.getStringExtra("extra_file_name")
                    // Notifying before moving lets the adapter see the updated save entry before
                    // the save page is shown.
                    mVpRecordingSteps.adapter!!.notifyDataSetChanged()
                    mVpRecordingSteps.setCurrentItem(STEP_SAVE, true)
                } else {
                    // If the recording ended without the end flag, the pager jumps back to idle
                    // without animation.
                    mVpRecordingSteps.setCurrentItem(STEP_IDLE, false)
                }
            }
            REQUEST_CODE_STEP_SAVE  -> {
                // The default of 1 means a missing extra takes the cancel path; only an explicit 0
                // counts as saved.
                if (data!!.getIntExtra("extra_name_save_result", 1) == 0) {
                    // Bring SoundViewActivity to the front on the first tab
                    val activityIntent = Intent(context, SoundViewActivity::class.java).apply {
                        // REORDER_TO_FRONT brings an existing SoundViewActivity forward instead of
                        // stacking a new one; tab 0 is requested.
                        addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        putExtra("extra_name_req_act_tab", 0)
                    }
                    startActivity(activityIntent)
                    // After a save or a cancel the pager returns to idle, ready for the next
                    // recording.
                    mVpRecordingSteps.setCurrentItem(STEP_IDLE, false)
                } else {
                    Log.d(TAG, "REQUEST_CODE_STEP_SAVE: <-- EXTRA_VAL_SAVE_CANCEL")
                    mVpRecordingSteps.setCurrentItem(STEP_IDLE, false)
                }
            }
        }
    }

    /**
     * Infers playback from the button icon: if mediaButtonRes holds the play-arrow drawable, it is
     * not playing. Any other value, including null, counts as playing.
     */
    private fun isPlaying(): Boolean {
        return mNowPlayingViewModel.mediaButtonRes.value != R.drawable.ic_play_arrow_black_24dp
    }
}
