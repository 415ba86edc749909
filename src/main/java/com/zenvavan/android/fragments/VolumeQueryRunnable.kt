package com.zenvavan.android.fragments

import android.app.Activity.RESULT_OK
import android.content.ComponentName
import android.util.Log

import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.media.MusicService

class VolumeQueryRunnable(private val fragment: HomeFragment) : Runnable {

    override fun run() {
        // Home removes this run on pause, so the fragment is still attached here.
        MusicServiceConnection.getInstance(fragment.requireContext(), ComponentName(fragment.requireContext(), MusicService::class.java))
            .sendCommand("com.example.android.uamp.COMMAND.GET_VOLUME", null) { res, extra ->
                if (res == RESULT_OK) {
                    Log.d("HomeFragment", "[LOG_AUDIO] succeed to get current volume from Santi")
                    // A null extra leaves the slider unchanged.
                    extra?.let {
                        val volume = it.getInt("com.example.android.uamp.command.extra.volume")
                        Log.d("HomeFragment", "[LOG_AUDIO] current volume from Santi is " + volume.toString())
                        // -999 marks a volume that has not been set
                        if (volume != -999) {
                            fragment.mVolControllerVol.setProgress2(volume)
                        }
                    }
                }
                else {
                    // On failure the slider keeps its previous value.
                    Log.e("HomeFragment", "[LOG_AUDIO] fail to get current volume from Santi")
                }
            }
    }
}
