/*
 * Runs the app's ExoPlayer inside a MediaSession so that controllers and the system notification
 * can drive playback. A player listener tracks which item is loaded and records progress through
 * Progress. It saves the position on pause, on a repeating 5-second timer, and when the user jumps
 * away from an item, and it marks an item done when it ends by itself or when the queue ends. A
 * sleep timer, set through a custom session command, either pauses after N minutes through a
 * delayed runnable or pauses at the next automatic track change. Its state is republished as
 * session extras on every change. The player is built on the main thread and the handler uses the
 * main looper, so listener, timer and session callbacks all reach these fields from that one
 * thread.
 */
package com.daldalin.paperpod;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.CommandButton;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the single ExoPlayer and the MediaSession. Persists playback position
 * every 5 s while playing, marks an episode done when it finishes, and stores
 * the playback speed whenever it changes.
 */
public class PlaybackService extends MediaSessionService {

    /** Custom session command that sets the sleep timer. */
    public static final String CMD_SLEEP = "com.daldalin.paperpod.SLEEP";
    /**
     * Int argument of CMD_SLEEP; positive, negative and zero values follow the rules on setSleep.
     */
    public static final String ARG_MINUTES = "minutes";
    /** Sleep-timer state, published through the session extras. */
    public static final String EXTRA_SLEEP_AT = "sleep_at";
    /**
     * Boolean extra, true while stop-at-end-of-episode is armed; EXTRA_SLEEP_AT carries epoch
     * milliseconds, with 0 meaning no minute timer.
     */
    public static final String EXTRA_SLEEP_END = "sleep_end";

    private static final long SAVE_EVERY_MS = 5_000;

    private ExoPlayer player;
    private MediaSession session;
    /**
     * Drives both the periodic saver and the sleep runnable; onDestroy clears everything queued on
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String currentId;       // id of the item currently loaded
    /**
     * Overwritten by every discontinuity, including seeks within one item, so it is only
     * meaningful when read in the transition that follows.
     */
    private long leftAt;            // position in the item being left, from the last discontinuity
    private long sleepAt;           // epoch when a minute-timer fires, 0 = off
    private boolean sleepAtEnd;     // stop once the current track ends

    @Override
    public void onCreate() {
        super.onCreate();

        // The true flag lets the player handle audio focus, and network wake mode keeps the device
        // awake while streaming. The seek increments define how far the back and forward buttons
        // below jump.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(AudioCache.playerDataSourceFactory(this)))
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true)
                .setHandleAudioBecomingNoisy(true)   // auto-pause when headphones unplug
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .setSeekBackIncrementMs(15_000).setSeekForwardIncrementMs(30_000)
                .build();
        // Restores the stored speed before anything plays.
        player.setPlaybackSpeed(Progress.speed(this));

        player.addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem item, int reason) {
                // Previous item ended of its own accord → mark it done, and pause
                // here if the sleep timer is set to stop at the end of the episode.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && currentId != null) {
                    Progress.markDone(PlaybackService.this, currentId);
                    // Stop-at-end pauses on the next item and disarms, so it fires once.
                    if (sleepAtEnd) { player.pause(); clearSleep(); }
                } else if (currentId != null) {
                    // The player already points at the new item, so the left one is saved from
                    // where it stood before the jump.
                    Progress.save(PlaybackService.this, currentId, leftAt,
                            Progress.duration(PlaybackService.this, currentId));
                }
                // Becomes null when the playlist is emptied, which turns off the saving branches
                // above for the next transition.
                currentId = item == null ? null : item.mediaId;
                if (currentId != null) Progress.setLastId(PlaybackService.this, currentId);
                // Download the new item into the audio cache.
                if (item != null && item.localConfiguration != null) {
                    // Starts a cache download for each item the player moves to that has a
                    // playable uri.
                    AudioCache.download(PlaybackService.this, item.localConfiguration.uri.toString());
                }
            }

            // Fires before onMediaItemTransition, while oldPos still names the item being left.
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPos, Player.PositionInfo newPos,
                                                int reason) {
                leftAt = oldPos.positionMs;
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // The last item in the queue gets no AUTO transition after it, so it is marked
                // done here instead.
                if (state == Player.STATE_ENDED && currentId != null) {
                    Progress.markDone(PlaybackService.this, currentId);
                    clearSleep();   // queue exhausted -- nothing left to wait out
                }
            }

            @Override public void onIsPlayingChanged(boolean playing) {
                if (!playing) savePosition();   // checkpoint on pause / interruption
            }

            @Override public void onPlaybackParametersChanged(PlaybackParameters params) {
                // Persists a speed change from any controller, not just this app's UI.
                Progress.setSpeed(PlaybackService.this, params.speed);
            }
        });

        // Tapping the session or notification opens the list; SINGLE_TOP reuses the activity if it
        // is already on top.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // These buttons reuse the player's seek commands, so they jump by the 15 s and 30 s
        // increments set on the builder.
        CommandButton back15 = new CommandButton.Builder(CommandButton.ICON_SKIP_BACK_15)
                .setDisplayName(getString(R.string.back_15))
                .setPlayerCommand(Player.COMMAND_SEEK_BACK)
                .setSlots(CommandButton.SLOT_BACK)
                .build();
        CommandButton fwd30 = new CommandButton.Builder(CommandButton.ICON_SKIP_FORWARD_30)
                .setDisplayName(getString(R.string.forward_30))
                .setPlayerCommand(Player.COMMAND_SEEK_FORWARD)
                .setSlots(CommandButton.SLOT_FORWARD)
                .build();

        // Custom buttons go in the notification's back and forward slots; SessionCallback handles
        // sleep commands and item resolution.
        session = new MediaSession.Builder(this, player)
                .setSessionActivity(open)
                .setMediaButtonPreferences(ImmutableList.of(back15, fwd30))
                .setCallback(new SessionCallback())
                .build();

        // Playback notification with its own channel name and small icon.
        DefaultMediaNotificationProvider notifications =
                new DefaultMediaNotificationProvider.Builder(this)
                        .setChannelName(R.string.channel_playback)
                        .build();
        notifications.setSmallIcon(R.drawable.ic_stat_paperpod);
        setMediaNotificationProvider(notifications);

        // First checkpoint runs five seconds after creation; the saver then reposts itself.
        handler.postDelayed(saver, SAVE_EVERY_MS);
    }

    private final Runnable saver = new Runnable() {
        @Override public void run() {
            // Keeps ticking while paused but writes only while playing, since pausing already
            // saved the position.
            if (player != null && player.isPlaying()) savePosition();
            handler.postDelayed(this, SAVE_EVERY_MS);
        }
    };

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session.
        return session;
    }

    /** Keeps running while playback is active; otherwise checkpoints and stops. */
    @Override
    public void onTaskRemoved(Intent intent) {
        // When the app's task is swiped away, the service keeps running only if it is set to play
        // and has an unfinished queue; otherwise it saves the position and stops itself.
        if (player == null || !player.getPlayWhenReady()
                || player.getMediaItemCount() == 0
                || player.getPlaybackState() == Player.STATE_ENDED) {
            savePosition();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the saver and any sleep timer before release, so neither runs against a released
        // player.
        handler.removeCallbacksAndMessages(null);
        savePosition();
        if (session != null) {
            // Releases the player owned by the session, then the session itself.
            session.getPlayer().release();
            session.release();
            session = null;
        }
        // Nulling the player makes any later savePosition() or sleeper call return without effect.
        player = null;
        super.onDestroy();
    }

    private void savePosition() {
        if (player == null) return;
        MediaItem item = player.getCurrentMediaItem();
        if (item == null) return;
        // An unknown duration (TIME_UNSET) is stored as 0.
        long dur = player.getDuration();
        Progress.save(this, item.mediaId, player.getCurrentPosition(),
                dur == C.TIME_UNSET ? 0 : dur);
    }

    /**
     * Fires once when a minute timer expires; the pause also triggers a position save through
     * onIsPlayingChanged.
     */
    private final Runnable sleeper = () -> { if (player != null) player.pause(); clearSleep(); };

    /** minutes > 0 = stop after that many minutes; < 0 = stop at end of episode; 0 = cancel. */
    private void setSleep(int minutes) {
        // Both modes are reset first, so a new setting replaces the old one. For example, minutes
        // = 20 gives sleepAt = now + 1,200,000 and posts the sleeper 1,200,000 ms out, while
        // minutes = -1 arms only sleepAtEnd.
        handler.removeCallbacks(sleeper);
        sleepAt = 0;
        sleepAtEnd = false;
        if (minutes > 0) {
            // The long literal keeps minutes * 60,000 from overflowing int arithmetic for large
            // minute values.
            sleepAt = System.currentTimeMillis() + minutes * 60_000L;
            handler.postDelayed(sleeper, minutes * 60_000L);
        } else if (minutes < 0) {
            sleepAtEnd = true;
        }
        publishSleep();
    }

    private void clearSleep() {
        // Called when either mode fires or the queue ends, so controllers see the timer switch
        // off.
        handler.removeCallbacks(sleeper);
        sleepAt = 0;
        sleepAtEnd = false;
        publishSleep();
    }

    private void publishSleep() {
        // Before the session exists there is nowhere to publish; fields are still updated by the
        // callers.
        if (session == null) return;
        Bundle extras = new Bundle();
        extras.putLong(EXTRA_SLEEP_AT, sleepAt);
        extras.putBoolean(EXTRA_SLEEP_END, sleepAtEnd);
        // Replaces all session extras, so both keys are always sent together.
        session.setSessionExtras(extras);
    }

    private final class SessionCallback implements MediaSession.Callback {

        @Override
        public MediaSession.ConnectionResult onConnect(MediaSession session,
                                                       MediaSession.ControllerInfo controller) {
            // Adds CMD_SLEEP to the default command set; without it, controllers could not send
            // the sleep command.
            SessionCommands commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                    .add(new SessionCommand(CMD_SLEEP, Bundle.EMPTY))
                    .build();
            return new MediaSession.ConnectionResult.AcceptedResultBuilder(session, controller)
                    .setAvailableSessionCommands(commands)
                    .build();
        }

        @Override
        public ListenableFuture<SessionResult> onCustomCommand(MediaSession session,
                                                               MediaSession.ControllerInfo controller,
                                                               SessionCommand command,
                                                               Bundle args) {
            if (CMD_SLEEP.equals(command.customAction)) {
                // A missing minutes argument defaults to 0, which cancels any active timer.
                setSleep(args.getInt(ARG_MINUTES, 0));
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            }
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }

        @Override
        public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession session,
                                                                 MediaSession.ControllerInfo controller,
                                                                 List<MediaItem> items) {
            // Controllers may pass the uri only in the request metadata;
            // copy it into the item's playable uri.
            List<MediaItem> resolved = new ArrayList<>(items.size());
            for (MediaItem item : items) {
                // Prefers an existing playable uri and falls back to the request-metadata uri; if
                // both are missing the item passes through unchanged.
                Uri uri = item.localConfiguration != null ? item.localConfiguration.uri
                        : item.requestMetadata.mediaUri;
                resolved.add(uri == null ? item : item.buildUpon().setUri(uri).build());
            }
            return Futures.immediateFuture(resolved);
        }
    }
}
