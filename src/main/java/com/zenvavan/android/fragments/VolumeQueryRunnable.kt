package com.zenvavan.android.fragments

import android.app.Activity.RESULT_OK
import android.content.ComponentName
import android.util.Log

import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.media.MusicService

class VolumeQueryRunnable(private val fragment: HomeFragment) : Runnable {

    override fun run() {
        // requireContext throws IllegalStateException if the fragment is detached when this runs.
        MusicServiceConnection.getInstance(fragment.requireContext(), ComponentName(fragment.requireContext(), MusicService::class.java))
            .sendCommand("com.example.android.uamp.COMMAND.GET_VOLUME", null) { res, extra ->
                if (res == RESULT_OK) {
                    Log.d("HomeFragment", "[LOG_AUDIO] succeed to get current volume from Santi")
                    // A null extra leaves the stored volume and the slider unchanged.
                    extra?.let {
                        fragment.mEventMediaVolume = it.getInt("com.example.android.uamp.command.extra.volume")
                        Log.d("HomeFragment", "[LOG_AUDIO] current volume from Santi is " + fragment.mEventMediaVolume.toString())
                        // -999 marks a volume that has not been set
                        if (fragment.mEventMediaVolume == null || fragment.mEventMediaVolume != -999) {
                            fragment.mVolControllerVol.setProgress2(fragment.mEventMediaVolume!!)
                        }
                    }
                }
                else {
                    // On failure the stored volume and the slider keep their previous values.
                    Log.e("HomeFragment", "[LOG_AUDIO] fail to get current volume from Santi")
                }
            }
    }
}
