/*
 * Handles a remove-media-item command by reading a media id of the form "prefix+id" from the
 * extras and choosing a store by its numeric prefix. Prefixes 0 and 1 delete the row from the
 * phone database table and then the audio file named by the extras' URI, after which a library
 * reload runs in the service's scope. Any other prefix passes the numeric id to the BLE wrapper.
 * The receiver, if present, always gets code -1 and the call returns true, whatever happened.
 */
package com.example.android.uamp.media

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log

import java.io.File

import kotlinx.coroutines.launch

internal class RemoveMediaItemHandler(private val service: MusicService) : (Bundle, ResultReceiver?) -> Boolean {
    override fun invoke(extras: Bundle, resultReceive: ResultReceiver?): Boolean {
        // A missing media id removes nothing, but the reply below is still sent.
        extras.getString("com.example.android.uamp.command.extra.mediaid")?.let { mediaId ->
            val mediaIdSplit = mediaId.split('+').toTypedArray()
            // Ids starting with 0 or 1 are stored on the phone, everything else lives on the BLE device
            if (mediaIdSplit[0].toInt() == 0 || mediaIdSplit[0].toInt() == 1) {
                // For example, "1+42" deletes the row with phoneSoundID "42", and the file and
                // reload steps run only if at least one row was removed.
                service.mDB?.delete("phoneSounds", "phoneSoundID=?", arrayOf(mediaIdSplit[1]))?.let { rowsDeleted ->
                    if (rowsDeleted > 0) {
                        // Without a media URI extra, the row is gone but no file is deleted and no
                        // reload is started.
                        extras.getString("com.example.android.uamp.command.extra.mediauri")?.let { mediaUriAsString ->
                            val mediaUri = Uri.parse(mediaUriAsString)
                            val mediaUriPath = mediaUri.path
                            val audioFile = File(mediaUriPath)
                            if (audioFile.exists()) {
                                audioFile.delete()
                                Log.d("MusicService", "[LOG_AUDIO] $mediaUriAsString sucessfully deleted")
                            }
                            service.run {
                                // The reload is launched rather than awaited, so this handler
                                // returns before the browse tree is rebuilt.
                                serviceScope.launch(block = RemoveMediaItemReload(service))
                            }
                        }
                    }
                }
            } else {
                // The part after '+' must parse as an Int here, for example "5+7" deletes file 7.
                service.mBleWrapper?.deleteFileById(mediaIdSplit[1].toInt())
            }
        }

        resultReceive?.send(-1, Bundle.EMPTY)
        return true
    }
}
