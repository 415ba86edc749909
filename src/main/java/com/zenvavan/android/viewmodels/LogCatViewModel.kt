/*
 * Streams device log lines into LiveData on IO-thread coroutines, either live from a cleared
 * buffer or as a one-shot dump.
 */
package com.zenvavan.android.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers

class LogCatViewModel : ViewModel() {

    fun logCatOutput() : LiveData<String> = liveData (
        viewModelScope.coroutineContext + Dispatchers.IO
    ) {
        // Waiting for the clear makes the live feed start empty.
        Runtime.getRuntime().exec("logcat -c").waitFor()
        val process = Runtime.getRuntime().exec("logcat")
        try {
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach {
                    emit(it)
                }
            }
        } finally {
            // Stops the logcat child when reading ends or the coroutine is cancelled.
            process.destroy()
        }
    }

    fun logCatDump() : LiveData<String> = liveData (
        viewModelScope.coroutineContext + Dispatchers.IO
    ) {
        Runtime.getRuntime().exec("logcat -G 8M")
        // With -d logcat prints the buffer and exits, ending the sequence.
        Runtime.getRuntime().exec("logcat -d").inputStream.bufferedReader().useLines { lines ->
            lines.forEach {
                emit(it)
            }
        }
    }
}
