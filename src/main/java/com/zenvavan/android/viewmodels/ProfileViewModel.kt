/*
 * Holds profile data for observers; update ignores null, so the last non-null ProfileData stays
 * published, and it must run on the main thread.
 */
package com.zenvavan.android.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.zenvavan.android.santilib.model.ProfileData

class ProfileViewModel : ViewModel() {

    private val _data = MutableLiveData<ProfileData>()

    val data: LiveData<ProfileData>
        get() = _data

    fun update(data: ProfileData?) {
        if (data != null) {
            _data.value = data
        }
    }
}
