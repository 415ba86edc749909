/*
 * Refreshes the service's library after a removal by reloading the media source, rebuilding the
 * browse tree from it and telling subscribers of both album roots to re-query.
 */
package com.example.android.uamp.media

import com.example.android.uamp.media.library.BrowseTree

import kotlinx.coroutines.CoroutineScope

internal class RemoveMediaItemReload(private val service: MusicService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Loading finishes before the BrowseTree is built, so the new tree reads the updated
        // source.
        service.mediaSource.load()
        service.browseTree = BrowseTree(service.applicationContext, service.mediaSource)
        service.notifyChildrenChanged("album_phone")
        service.notifyChildrenChanged("album_santi")
    }
}
