/*
 * Stand-in for ExoPlayer's cast extension (com.google.android.exoplayer2:extension-cast is not
 * served by any registry): told when a cast session becomes available or goes away.
 */
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {

    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
