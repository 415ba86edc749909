/*
 * Feeds a ViewPager2 with one page per RecordingStep, building an idle, recording or save fragment
 * from each step's mStep value. Every fragment it builds is also added to a list that callers read
 * through getFragments. When a page is bound again, it looks up that page's live fragment by tag
 * and pushes the step at that position into it through BaseFragment.update, so the page refreshes
 * without being recreated.
 */
package com.zenvavan.android.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.adapter.FragmentViewHolder
import com.zenvavan.android.fragments.BaseFragment
import com.zenvavan.android.fragments.SoundRecordStepIdleFragment
import com.zenvavan.android.fragments.SoundRecordStepRecordingFragment
import com.zenvavan.android.fragments.SoundRecordStepSaveFragment
import com.zenvavan.android.santilib.model.RecordingStep

class RecordingStepsFragmentStateAdapter(
    private val f: Fragment,
    private val fm: FragmentManager,
    private val recordingStepList: ArrayList<RecordingStep>,
) : FragmentStateAdapter(f) {

    /**
     * Grows by one on each createFragment call and is not pruned here, so a page the adapter
     * recreates appears in it more than once.
     */
    private val mFragments = ArrayList<Fragment>()

    override fun getItemCount(): Int {
        return recordingStepList.size
    }

    /**
     * mStep picks the page type: 0 gives idle, 1 gives recording, and any other value, such as 2
     * or -1, gives the save page.
     */
    override fun createFragment(position: Int): Fragment {
        val currStep = recordingStepList[position]
        // step 0: idle, step 1: recording, otherwise: save
        if (currStep.mStep == 0) {
            val currFragment = SoundRecordStepIdleFragment.create(currStep)
            // The request code passed with the target matches the page kind: 0 for idle, 1 for
            // recording, 2 for save.
            currFragment.setTargetFragment(currFragment.parentFragment, 0)
            mFragments.add(currFragment)
            return currFragment
        }
        else if (currStep.mStep == 1) {
            val currFragment = SoundRecordStepRecordingFragment.create(currStep)
            currFragment.setTargetFragment(currFragment.parentFragment, 1)
            mFragments.add(currFragment)
            return currFragment
        }
        else {
            val currFragment = SoundRecordStepSaveFragment.create(currStep)
            currFragment.setTargetFragment(currFragment.parentFragment, 2)
            mFragments.add(currFragment)
            return currFragment
        }
    }

    override fun onBindViewHolder(
        holder: FragmentViewHolder,
        position: Int,
        payloads: List<Any>,
    ) {
        super.onBindViewHolder(holder, position, payloads)
        // FragmentStateAdapter tags each page fragment "f" plus its item id, and by default that
        // id equals the position, so position 2 is looked up as "f2".
        val fr = this.fm.findFragmentByTag("f" + holder.itemId)
        // Null when fm holds no fragment with that tag yet, and then this bind pushes nothing; the
        // cast requires every page fragment found here to extend BaseFragment.
        if (fr != null) {
            (fr as BaseFragment).update(0, 0, 0, recordingStepList[position])
        }
    }

    companion object {
        private const val TAG = "RecordingStepsAdapter"
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and any change they make
     * affects the adapter's list.
     */
    fun getFragments(): ArrayList<Fragment> {
        return mFragments
    }
}
