/*
 * Creates the view model factories the screens use. Each public method turns the given context
 * into the application context, gets the MusicServiceConnection for the MusicService component
 * through provideMusicServiceConnection, and passes it, plus the media id where one is taken, to
 * the factory's constructor.
 */
package com.zenvavan.android.uamp.utils

import android.app.Application
import android.content.ComponentName
import android.content.Context

import com.example.android.uamp.common.MusicServiceConnection
import com.example.android.uamp.media.MusicService
import com.zenvavan.android.viewmodels.MediaItemViewModel
import com.zenvavan.android.viewmodels.MediaItemViewModelSoundView
import com.zenvavan.android.viewmodels.NavigateViewModel
import com.zenvavan.android.viewmodels.NowPlayingViewModel

/**
 * Builds the view model factories, all sharing the one connection to [MusicService].
 */
object InjectorUtils {

    private fun provideMusicServiceConnection(context: Context): MusicServiceConnection {
        // getInstance receives the component name of this app's MusicService, through which the
        // connection reaches that service.
        return MusicServiceConnection.getInstance(
            context, ComponentName(context, MusicService::class.java)
        )
    }

    fun provideNavigateViewModel(context: Context): NavigateViewModel.Factory {
        return NavigateViewModel.Factory(provideMusicServiceConnection(context.applicationContext))
    }

    fun provideMediaItemViewModel(context: Context, mediaId: String): MediaItemViewModel.Factory {
        return MediaItemViewModel.Factory(
            mediaId, provideMusicServiceConnection(context.applicationContext)
        )
    }

    fun provideMediaItemViewModelSoundView(
        context: Context, mediaId: String
    ): MediaItemViewModelSoundView.Factory {
        return MediaItemViewModelSoundView.Factory(
            mediaId, provideMusicServiceConnection(context.applicationContext)
        )
    }

    fun provideNowPlayingViewModel(context: Context): NowPlayingViewModel.Factory {
        val applicationContext = context.applicationContext
        // The application context serves both as the Application this factory takes and as the
        // connection's context; the cast relies on it being the app's Application object.
        return NowPlayingViewModel.Factory(
            applicationContext as Application,
            provideMusicServiceConnection(applicationContext)
        )
    }
}
