/*
 * Supplies ViewPager2 pages for a list of sleep-mode audio entries. Position 0 gets a phone sound
 * selector and every later position a Santi sound selector, each built from its entry. On rebind,
 * the already attached fragment is found by tag and given the current entry.
 */
package com.zenvavan.android.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.adapter.FragmentViewHolder
import com.zenvavan.android.fragments.BaseFragment
import com.zenvavan.android.fragments.SoundPhoneSelectorFragment
import com.zenvavan.android.fragments.SoundSantiSelectorFragment
import com.zenvavan.android.santilib.model.SleepModeAudio

class SleepModeAudioFragmentStateAdapter(
    private val f: FragmentActivity,
    private val fm: FragmentManager,
    private val sleepModeAudioList: ArrayList<SleepModeAudio>) : FragmentStateAdapter(f) {

    companion object {
        private const val TAG = "SleepModAudFragStAdapter"
    }

    override fun getItemCount(): Int = sleepModeAudioList.size

    override fun createFragment(position: Int): Fragment {
        val sleepModeAudio = sleepModeAudioList[position]
        if (0 == position) {
            val fragment = SoundPhoneSelectorFragment.create(sleepModeAudio)
            // Request code 0 marks the phone selector page, and later pages use 1.
            fragment.setTargetFragment(fragment.parentFragment, 0)
            return fragment
        } else {
            val fragment = SoundSantiSelectorFragment.create(sleepModeAudio)
            fragment.setTargetFragment(fragment.parentFragment, 1)
            return fragment
        }
    }

    // Look up the fragment bound to this item by its "f<itemId>" tag and pass it the current audio
    override fun onBindViewHolder(holder: FragmentViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        // fm must be the manager the adapter adds fragments to, or the lookup finds nothing.
        val tag = "f${holder.itemId}"
        val fragment = fm.findFragmentByTag(tag)
        // If no fragment is attached yet, nothing is updated, since createFragment already gave it
        // its entry.
        if (null != fragment) {
            (fragment as BaseFragment).update(0, 0, 0, sleepModeAudioList[position])
        }
    }
}
