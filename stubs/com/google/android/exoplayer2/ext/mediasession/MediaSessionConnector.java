/*
 * Stand-in for ExoPlayer's mediasession extension (com.google.android.exoplayer2:extension-
 * mediasession is not served at ExoPlayer 2.14.2): joins a MediaSessionCompat to a Player with
 * the members MusicService uses. Transport controls of the session reach the player (play, pause,
 * stop, seek, skip), prepare requests reach the PlaybackPreparer, custom commands the
 * CommandReceivers; player events update the session's playback state, queue and metadata.
 */
package com.google.android.exoplayer2.ext.mediasession;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.graphics.Bitmap;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

public final class MediaSessionConnector {

    /** Handles a custom command sent to the session; returns whether it was handled. */
    public interface CommandReceiver {
        boolean onCommand(Player player, ControlDispatcher controlDispatcher, String command,
                Bundle extras, ResultReceiver cb);
    }

    /** Prepares the player for the session's prepare and play-from requests. */
    public interface PlaybackPreparer extends CommandReceiver {
        long getSupportedPrepareActions();

        void onPrepare(boolean playWhenReady);

        void onPrepareFromMediaId(String mediaId, boolean playWhenReady, Bundle extras);

        void onPrepareFromSearch(String query, boolean playWhenReady, Bundle extras);

        void onPrepareFromUri(Uri uri, boolean playWhenReady, Bundle extras);
    }

    /** Keeps the session's queue and handles skipping within it. */
    public interface QueueNavigator extends CommandReceiver {
        long getSupportedQueueNavigatorActions(Player player);

        void onTimelineChanged(Player player);

        void onCurrentWindowIndexChanged(Player player);

        long getActiveQueueItemId(Player player);

        void onSkipToPrevious(Player player, ControlDispatcher controlDispatcher);

        void onSkipToQueueItem(Player player, ControlDispatcher controlDispatcher, long id);

        void onSkipToNext(Player player, ControlDispatcher controlDispatcher);
    }

    /** Gives the session's metadata for the player's current item. */
    public interface MediaMetadataProvider {
        MediaMetadataCompat getMetadata(Player player);
    }

    /** Handles a media button intent; returns whether it was handled. */
    public interface MediaButtonEventHandler {
        boolean onMediaButtonEvent(Player player, ControlDispatcher controlDispatcher,
                Intent mediaButtonEvent);
    }

    /**
     * These base actions omit ACTION_SET_SHUFFLE_MODE, which ExoPlayer's connector also
     * advertises, and this stub has no shuffle-mode callback to handle it.
     */
    private static final long BASE_PLAYBACK_ACTIONS = PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SET_REPEAT_MODE;
    private static final long BASE_PREPARE_ACTIONS = PlaybackStateCompat.ACTION_PREPARE
            | PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID
            | PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH
            | PlaybackStateCompat.ACTION_PREPARE_FROM_URI
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
            | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
            | PlaybackStateCompat.ACTION_PLAY_FROM_URI;
    private static final MediaMetadataCompat METADATA_EMPTY =
            new MediaMetadataCompat.Builder().build();

    public final MediaSessionCompat mediaSession;

    private final ComponentListener componentListener = new ComponentListener();
    private final List<CommandReceiver> customCommandReceivers = new ArrayList<>();
    private final ControlDispatcher controlDispatcher = new DefaultControlDispatcher();

    private Player player;
    private PlaybackPreparer playbackPreparer;
    private QueueNavigator queueNavigator;
    private MediaMetadataProvider mediaMetadataProvider;
    private MediaButtonEventHandler mediaButtonEventHandler;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        mediaMetadataProvider = new DefaultMediaMetadataProvider(mediaSession.getController(), null);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        mediaSession.setCallback(componentListener,
                new Handler(Util.getCurrentOrMainLooper()));
    }

    /** Connects the session to [player] (null disconnects it). */
    public void setPlayer(Player player) {
        // Unlike ExoPlayer's connector, this stub does not check that the player's application
        // looper is the looper the session callbacks run on.
        if (this.player != null) {
            this.player.removeListener(componentListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(componentListener);
        }
        invalidateQueue();
        invalidateMediaSessionPlaybackState();
        invalidateMediaSessionMetadata();
    }

    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        this.playbackPreparer = playbackPreparer;
        invalidateMediaSessionPlaybackState();
    }

    public void setQueueNavigator(QueueNavigator queueNavigator) {
        this.queueNavigator = queueNavigator;
        invalidateQueue();
    }

    public void setMediaMetadataProvider(MediaMetadataProvider mediaMetadataProvider) {
        this.mediaMetadataProvider = mediaMetadataProvider;
        invalidateMediaSessionMetadata();
    }

    public void setMediaButtonEventHandler(MediaButtonEventHandler mediaButtonEventHandler) {
        this.mediaButtonEventHandler = mediaButtonEventHandler;
    }

    public void registerCustomCommandReceiver(CommandReceiver commandReceiver) {
        if (commandReceiver != null && !customCommandReceivers.contains(commandReceiver)) {
            customCommandReceivers.add(commandReceiver);
        }
    }

    public void unregisterCustomCommandReceiver(CommandReceiver commandReceiver) {
        customCommandReceivers.remove(commandReceiver);
    }

    /** Sets the session's metadata from the metadata provider. */
    public void invalidateMediaSessionMetadata() {
        mediaSession.setMetadata(player != null && mediaMetadataProvider != null
                ? mediaMetadataProvider.getMetadata(player) : METADATA_EMPTY);
    }

    /** Sets the session's playback state from the player's. */
    public void invalidateMediaSessionPlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        long prepareActions = playbackPreparer == null
                ? 0 : BASE_PREPARE_ACTIONS & playbackPreparer.getSupportedPrepareActions();
        if (player == null) {
            builder.setActions(prepareActions)
                    .setState(PlaybackStateCompat.STATE_NONE, 0, 0, SystemClock.elapsedRealtime());
            mediaSession.setPlaybackState(builder.build());
            return;
        }
        long actions = prepareActions | BASE_PLAYBACK_ACTIONS;
        if (player.isCurrentWindowSeekable()) {
            actions |= PlaybackStateCompat.ACTION_SEEK_TO;
        }
        if (queueNavigator != null) {
            actions |= queueNavigator.getSupportedQueueNavigatorActions(player);
        }
        ExoPlaybackException error = player.getPlayerError();
        int sessionState = error != null ? PlaybackStateCompat.STATE_ERROR
                : toSessionState(player.getPlaybackState(), player.getPlayWhenReady());
        // ExoPlayer's connector sets an error message only through an error message provider,
        // which this stub lacks; here any player error is reported as ERROR_CODE_UNKNOWN_ERROR
        // with the exception's message, or "null" when it has none.
        if (error != null) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR,
                    String.valueOf(error.getMessage()));
        }
        float speed = player.getPlaybackParameters().speed;
        Bundle extras = new Bundle();
        extras.putFloat("EXO_SPEED", speed);
        builder.setActions(actions)
                .setActiveQueueItemId(queueNavigator != null
                        ? queueNavigator.getActiveQueueItemId(player)
                        : MediaSessionCompat.QueueItem.UNKNOWN_ID)
                .setBufferedPosition(player.getBufferedPosition())
                .setState(sessionState, player.getCurrentPosition(),
                        player.isPlaying() ? speed : 0f, SystemClock.elapsedRealtime())
                .setExtras(extras);
        mediaSession.setRepeatMode(player.getRepeatMode() == Player.REPEAT_MODE_ONE
                ? PlaybackStateCompat.REPEAT_MODE_ONE
                : player.getRepeatMode() == Player.REPEAT_MODE_ALL
                        ? PlaybackStateCompat.REPEAT_MODE_ALL : PlaybackStateCompat.REPEAT_MODE_NONE);
        mediaSession.setPlaybackState(builder.build());
    }

    private void invalidateQueue() {
        if (queueNavigator != null && player != null) {
            queueNavigator.onTimelineChanged(player);
        }
    }

    private static int toSessionState(int exoPlayerState, boolean playWhenReady) {
        switch (exoPlayerState) {
            case Player.STATE_BUFFERING:
                return playWhenReady ? PlaybackStateCompat.STATE_BUFFERING
                        : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_READY:
                return playWhenReady ? PlaybackStateCompat.STATE_PLAYING
                        : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_ENDED:
                return PlaybackStateCompat.STATE_STOPPED;
            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }

    private boolean canDispatchToPlaybackPreparer(long action) {
        return playbackPreparer != null
                && (playbackPreparer.getSupportedPrepareActions() & action) != 0;
    }

    /**
     * Session callbacks on one side, player events on the other.
     */
    private final class ComponentListener extends MediaSessionCompat.Callback
            implements Player.EventListener {

        // Player.EventListener

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            invalidateQueue();
            invalidateMediaSessionPlaybackState();
            invalidateMediaSessionMetadata();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            if (queueNavigator != null && player != null) {
                queueNavigator.onCurrentWindowIndexChanged(player);
            }
            invalidateMediaSessionPlaybackState();
            invalidateMediaSessionMetadata();
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            invalidateMediaSessionPlaybackState();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            invalidateMediaSessionPlaybackState();
        }

        /**
         * No callback here reacts to a change of playback parameters or shuffle mode, so the speed
         * in the session state and in the EXO_SPEED extra stays stale until another event rebuilds
         * it; ExoPlayer's connector refreshes the state on those changes too.
         */
        @Override
        public void onRepeatModeChanged(int repeatMode) {
            invalidateMediaSessionPlaybackState();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            invalidateMediaSessionPlaybackState();
        }

        // MediaSessionCompat.Callback

        @Override
        public void onPlay() {
            // In ExoPlayer's connector, play, pause, stop, seek and repeat-mode requests are
            // dispatched only when that action is among the enabled playback actions. In this stub
            // they run whenever a player is set.
            if (player == null) {
                return;
            }
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                if (playbackPreparer != null) {
                    playbackPreparer.onPrepare(true);
                } else {
                    controlDispatcher.dispatchPrepare(player);
                }
            } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(),
                        C.TIME_UNSET);
            }
            controlDispatcher.dispatchSetPlayWhenReady(player, true);
        }

        @Override
        public void onPause() {
            if (player != null) {
                controlDispatcher.dispatchSetPlayWhenReady(player, false);
            }
        }

        @Override
        public void onStop() {
            if (player != null) {
                controlDispatcher.dispatchStop(player, true);
            }
        }

        @Override
        public void onSeekTo(long positionMs) {
            if (player != null) {
                controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(), positionMs);
            }
        }

        @Override
        public void onSetRepeatMode(int mediaSessionRepeatMode) {
            if (player != null) {
                controlDispatcher.dispatchSetRepeatMode(player,
                        mediaSessionRepeatMode == PlaybackStateCompat.REPEAT_MODE_ONE
                                ? Player.REPEAT_MODE_ONE
                                : mediaSessionRepeatMode == PlaybackStateCompat.REPEAT_MODE_ALL
                                        || mediaSessionRepeatMode == PlaybackStateCompat.REPEAT_MODE_GROUP
                                        ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
            }
        }

        @Override
        public void onSkipToNext() {
            if (player != null && queueNavigator != null) {
                queueNavigator.onSkipToNext(player, controlDispatcher);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (player != null && queueNavigator != null) {
                queueNavigator.onSkipToPrevious(player, controlDispatcher);
            }
        }

        @Override
        public void onSkipToQueueItem(long id) {
            if (player != null && queueNavigator != null) {
                queueNavigator.onSkipToQueueItem(player, controlDispatcher, id);
            }
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            if (player == null) {
                return;
            }
            List<CommandReceiver> receivers = new ArrayList<>();
            if (playbackPreparer != null) {
                receivers.add(playbackPreparer);
            }
            if (queueNavigator != null) {
                receivers.add(queueNavigator);
            }
            receivers.addAll(customCommandReceivers);
            for (CommandReceiver receiver : receivers) {
                if (receiver.onCommand(player, controlDispatcher, command, extras, cb)) {
                    return;
                }
            }
        }

        @Override
        public void onPrepare() {
            if (canDispatchToPlaybackPreparer(PlaybackStateCompat.ACTION_PREPARE)) {
                playbackPreparer.onPrepare(false);
            }
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            if (canDispatchToPlaybackPreparer(PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID)) {
                playbackPreparer.onPrepareFromMediaId(mediaId, false, extras);
            }
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            if (canDispatchToPlaybackPreparer(PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH)) {
                playbackPreparer.onPrepareFromSearch(query, false, extras);
            }
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            if (canDispatchToPlaybackPreparer(PlaybackStateCompat.ACTION_PREPARE_FROM_URI)) {
                playbackPreparer.onPrepareFromUri(uri, false, extras);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (canDispatchToPlaybackPreparer(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)) {
                playbackPreparer.onPrepareFromMediaId(mediaId, true, extras);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            if (canDispatchToPlaybackPreparer(PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)) {
                playbackPreparer.onPrepareFromSearch(query, true, extras);
            }
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            if (canDispatchToPlaybackPreparer(PlaybackStateCompat.ACTION_PLAY_FROM_URI)) {
                playbackPreparer.onPrepareFromUri(uri, true, extras);
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (player != null && mediaButtonEventHandler != null
                    && mediaButtonEventHandler.onMediaButtonEvent(player, controlDispatcher,
                    mediaButtonEvent)) {
                return true;
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    }

    /**
     * Builds the metadata of the player's current item from the session queue's active item: the
     * description's extras, title, subtitle, icon, media id and media URI, and the player's
     * duration.
     */
    public static final class DefaultMediaMetadataProvider implements MediaMetadataProvider {

        private final MediaControllerCompat mediaController;
        private final String metadataExtrasPrefix;

        public DefaultMediaMetadataProvider(MediaControllerCompat mediaController,
                String metadataExtrasPrefix) {
            this.mediaController = mediaController;
            this.metadataExtrasPrefix = metadataExtrasPrefix != null ? metadataExtrasPrefix : "";
        }

        @Override
        public MediaMetadataCompat getMetadata(Player player) {
            if (player.getCurrentTimeline().isEmpty()) {
                return METADATA_EMPTY;
            }
            // Unlike ExoPlayer's provider, this one never sets METADATA_KEY_ADVERTISEMENT while an
            // ad is playing.
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                    player.isCurrentWindowDynamic() || player.getDuration() == C.TIME_UNSET
                            ? -1 : player.getDuration());
            PlaybackStateCompat playbackState = mediaController.getPlaybackState();
            long activeQueueItemId = playbackState != null
                    ? playbackState.getActiveQueueItemId() : MediaSessionCompat.QueueItem.UNKNOWN_ID;
            List<MediaSessionCompat.QueueItem> queue = mediaController.getQueue();
            if (activeQueueItemId == MediaSessionCompat.QueueItem.UNKNOWN_ID || queue == null) {
                return builder.build();
            }
            for (MediaSessionCompat.QueueItem queueItem : queue) {
                if (queueItem.getQueueId() != activeQueueItemId) {
                    continue;
                }
                MediaDescriptionCompat description = queueItem.getDescription();
                Bundle extras = description.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        putExtra(builder, metadataExtrasPrefix + key, extras.get(key));
                    }
                }
                if (description.getTitle() != null) {
                    String title = String.valueOf(description.getTitle());
                    builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
                }
                if (description.getSubtitle() != null) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                            String.valueOf(description.getSubtitle()));
                }
                if (description.getDescription() != null) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION,
                            String.valueOf(description.getDescription()));
                }
                if (description.getIconBitmap() != null) {
                    builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,
                            description.getIconBitmap());
                }
                if (description.getIconUri() != null) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                            String.valueOf(description.getIconUri()));
                }
                if (description.getMediaId() != null) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                            description.getMediaId());
                }
                if (description.getMediaUri() != null) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                            String.valueOf(description.getMediaUri()));
                }
                break;
            }
            return builder.build();
        }

        private static void putExtra(MediaMetadataCompat.Builder builder, String key, Object value) {
            if (value instanceof String) {
                builder.putString(key, (String) value);
            } else if (value instanceof CharSequence) {
                builder.putText(key, (CharSequence) value);
            } else if (value instanceof Long) {
                builder.putLong(key, (Long) value);
            } else if (value instanceof Integer) {
                builder.putLong(key, (Integer) value);
            } else if (value instanceof Bitmap) {
                builder.putBitmap(key, (Bitmap) value);
            } else if (value instanceof RatingCompat) {
                builder.putRating(key, (RatingCompat) value);
            }
        }
    }
}
