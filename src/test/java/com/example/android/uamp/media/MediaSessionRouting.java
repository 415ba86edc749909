/*
 * Routes media-session traffic inside one test process. Each shadowed session and controller
 * registers itself in a static list when constructed. A session setter first runs the real method,
 * then stores the new value on every controller shadow with the same token and fires that
 * controller's callbacks. Controller commands and transport controls find the session by token and
 * call its callback stub by reflection. Queues live in a separate map keyed by session, which
 * getQueue reads. The Resetter empties all three collections between tests, and release drops a
 * session so that later calls for its token do nothing.
 */
package com.example.android.uamp.media;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host support for Robolectric, which has no media session service (its MediaSessionManager is an
 * empty proxy): a MediaController's commands and transport controls would never reach the
 * MediaSession, and a session's metadata, queue, extras and events never its controllers. These
 * shadows carry them within the process as the system service does on a device. Register them
 * with {@code @Config(shadows = {MediaSessionRouting.SessionShadow.class,
 * MediaSessionRouting.ControllerShadow.class, MediaSessionRouting.TransportControlsShadow.class})}
 * or the {@code shadows} key of robolectric.properties.
 */
public final class MediaSessionRouting {

    /**
     * Copy-on-write lists let the loops below keep iterating without error even if a callback
     * builds or releases another session or controller.
     */
    private static final List<MediaSession> SESSIONS = new CopyOnWriteArrayList<>();
    private static final List<MediaController> CONTROLLERS = new CopyOnWriteArrayList<>();
    /**
     * Holds a copy of each session's latest queue. ConcurrentHashMap cannot store null values, so
     * setQueue maps a null queue to an empty list.
     */
    private static final Map<MediaSession, List<MediaSession.QueueItem>> QUEUES =
            new ConcurrentHashMap<>();

    private MediaSessionRouting() {
    }

    /**
     * Searches linearly by token equality. Returns null for a token whose session was released or
     * never registered here.
     */
    private static MediaSession sessionOf(MediaSession.Token token) {
        for (MediaSession session : SESSIONS) {
            if (session.getSessionToken().equals(token)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Collects, in creation order, the shadows of every registered controller on this session's
     * token, so each setter can update all of them.
     */
    private static List<ControllerShadow> controllersOf(MediaSession session) {
        List<ControllerShadow> found = new ArrayList<>();
        for (MediaController controller : CONTROLLERS) {
            if (controller.getSessionToken().equals(session.getSessionToken())) {
                found.add(Shadow.extract(controller));
            }
        }
        return found;
    }

    /** Calls the session's binder callback as the system does for a controller of this app. */
    private static void callSession(MediaSession.Token token, String method, ClassParameter<?>... args) {
        // An unknown or released session turns the command into a silent no-op.
        MediaSession session = sessionOf(token);
        if (session == null) {
            return;
        }
        // The callback stub's methods take the caller's package, pid and uid first, followed by
        // the command's own arguments.
        Object callbackStub = ReflectionHelpers.getField(session, "mCbStub");
        // Example: onSeekTo with one long argument becomes four parameters: package name, pid,
        // uid, then the position.
        ClassParameter<?>[] all = new ClassParameter<?>[args.length + 3];
        // The caller is reported as this app's own process, as it is for a controller inside the
        // same app.
        all[0] = ClassParameter.from(String.class, RuntimeEnvironment.getApplication().getPackageName());
        all[1] = ClassParameter.from(int.class, Process.myPid());
        all[2] = ClassParameter.from(int.class, Process.myUid());
        System.arraycopy(args, 0, all, 3, args.length);
        ReflectionHelpers.callInstanceMethod(callbackStub, method, all);
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void __constructor__(Context context, String tag, Bundle sessionInfo);

        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void setPlaybackState(PlaybackState state);

        @Direct
        void setQueue(List<MediaSession.QueueItem> queue);

        @Direct
        void setExtras(Bundle extras);

        @Direct
        void sendSessionEvent(String event, Bundle extras);

        @Direct
        void release();
    }

    /** A session that hands its changes to the controllers of its token. */
    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {

        @RealObject
        private MediaSession session;

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag) {
            // The two-argument constructor goes through ShadowMediaSession's own handling. The
            // three-argument one below calls the real constructor directly.
            super.__constructor__(context, tag);
            SESSIONS.add(session);
        }

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            reflector(SessionReflector.class, session).__constructor__(context, tag, sessionInfo);
            SESSIONS.add(session);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // The real setter runs first so the session's own state matches what the controllers
            // are told.
            reflector(SessionReflector.class, session).setMetadata(metadata);
            for (ControllerShadow controller : controllersOf(session)) {
                // The value is stored on the controller before callbacks fire, so a callback that
                // reads the controller's metadata sees the new value.
                controller.setMetadata(metadata);
                for (MediaController.Callback callback : controller.callbacks()) {
                    callback.onMetadataChanged(metadata);
                }
            }
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            reflector(SessionReflector.class, session).setPlaybackState(state);
            for (ControllerShadow controller : controllersOf(session)) {
                // Same order as setMetadata: the state is stored, then onPlaybackStateChanged runs
                // for each registered callback.
                controller.setPlaybackState(state);
                for (MediaController.Callback callback : controller.callbacks()) {
                    callback.onPlaybackStateChanged(state);
                }
            }
        }

        @Implementation
        protected void setQueue(List<MediaSession.QueueItem> queue) {
            reflector(SessionReflector.class, session).setQueue(queue);
            // The queue is copied so later changes to the caller's list do not reach getQueue.
            // Callbacks still receive the original value, which may be null.
            QUEUES.put(session, queue == null ? Collections.emptyList() : new ArrayList<>(queue));
            for (ControllerShadow controller : controllersOf(session)) {
                for (MediaController.Callback callback : controller.callbacks()) {
                    callback.onQueueChanged(queue);
                }
            }
        }

        @Implementation
        protected void setExtras(Bundle extras) {
            reflector(SessionReflector.class, session).setExtras(extras);
            for (ControllerShadow controller : controllersOf(session)) {
                // Extras are stored on the controller before onExtrasChanged fires.
                controller.setExtras(extras);
                for (MediaController.Callback callback : controller.callbacks()) {
                    callback.onExtrasChanged(extras);
                }
            }
        }

        @Implementation
        protected void sendSessionEvent(String event, Bundle extras) {
            reflector(SessionReflector.class, session).sendSessionEvent(event, extras);
            // Events are not stored on the controller; they are only delivered to its callbacks.
            for (ControllerShadow controller : controllersOf(session)) {
                for (MediaController.Callback callback : controller.callbacks()) {
                    callback.onSessionEvent(event, extras);
                }
            }
        }

        @Implementation
        protected void release() {
            reflector(SessionReflector.class, session).release();
            // Once the session is removed, later commands and getQueue calls for its token find
            // nothing.
            SESSIONS.remove(session);
            QUEUES.remove(session);
        }

        @Resetter
        public static void reset() {
            // Runs ShadowMediaSession's own reset, then empties the shared collections so no
            // session, controller or queue carries over into the next test.
            ShadowMediaSession.reset();
            SESSIONS.clear();
            CONTROLLERS.clear();
            QUEUES.clear();
        }
    }

    /** A controller whose commands reach its session and which reads the session's queue. */
    @Implements(MediaController.class)
    public static class ControllerShadow extends ShadowMediaController {

        @RealObject
        private MediaController controller;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // Registering here lets the session setters find this controller by its token.
            CONTROLLERS.add(controller);
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            // The result receiver is passed on to the session's onCommand, so the session can
            // reply through cb.
            callSession(controller.getSessionToken(), "onCommand",
                    ClassParameter.from(String.class, command),
                    ClassParameter.from(Bundle.class, args),
                    ClassParameter.from(ResultReceiver.class, cb));
        }

        @Implementation
        protected List<MediaSession.QueueItem> getQueue() {
            MediaSession session = sessionOf(controller.getSessionToken());
            // Null when no live session has this token, and also null when that session never
            // called setQueue; otherwise the stored copy.
            return session == null ? null : QUEUES.get(session);
        }

        List<MediaController.Callback> callbacks() {
            // Returns a copy, so a callback that unregisters itself during dispatch does not
            // change the list being iterated.
            return new ArrayList<>(getCallbacks());
        }
    }

    /** Transport controls that reach the session's callback. */
    @Implements(MediaController.TransportControls.class)
    public static class TransportControlsShadow {

        @RealObject
        private MediaController.TransportControls controls;

        private MediaSession.Token token() {
            // Gets the controller that owns these transport controls from its enclosing-instance
            // field by reflection, then reads that controller's token.
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            return controller.getSessionToken();
        }

        @Implementation
        protected void prepare() {
            callSession(token(), "onPrepare");
        }

        @Implementation
        protected void play() {
            callSession(token(), "onPlay");
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            // The media id and extras are passed unchanged; null extras stay null.
            callSession(token(), "onPlayFromMediaId", ClassParameter.from(String.class, mediaId),
                    ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            callSession(token(), "onPlayFromSearch", ClassParameter.from(String.class, query),
                    ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void pause() {
            callSession(token(), "onPause");
        }

        @Implementation
        protected void stop() {
            callSession(token(), "onStop");
        }

        @Implementation
        protected void seekTo(long pos) {
            // The position is declared as a primitive long so reflection finds the stub method
            // that takes a long.
            callSession(token(), "onSeekTo", ClassParameter.from(long.class, pos));
        }

        @Implementation
        protected void skipToNext() {
            // In the stub, next and previous are named onNext and onPrevious rather than skipTo
            // names.
            callSession(token(), "onNext");
        }

        @Implementation
        protected void skipToPrevious() {
            callSession(token(), "onPrevious");
        }

        @Implementation
        protected void skipToQueueItem(long id) {
            // A queue item id goes to the stub's onSkipToTrack.
            callSession(token(), "onSkipToTrack", ClassParameter.from(long.class, id));
        }
    }
}
