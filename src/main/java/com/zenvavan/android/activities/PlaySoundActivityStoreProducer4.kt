/*
 * Hands back the activity's ViewModelStore on each call, tying ViewModels created through it to
 * that activity's scope.
 */
package com.zenvavan.android.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.internal.Lambda

class PlaySoundActivityStoreProducer4(private val activity: ComponentActivity) :
    Lambda<ViewModelStore>(0),
    () -> ViewModelStore
{
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
