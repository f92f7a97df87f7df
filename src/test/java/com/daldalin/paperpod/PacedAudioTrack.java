/*
 * A shadow of AudioTrack whose playback head advances with SystemClock from play(), capped at the
 * frames written. played holds the frames counted up to the last play or pause, and playingSince
 * marks the start of the current run, or -1 while paused. PlayerTest installs it through @Config.
 */
package com.daldalin.paperpod;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Android's audio output, for the player tests: a track plays what was written at its sample rate
 * by the clock, as a device does, where Robolectric's own track counts each frame played as soon as
 * it is written.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {

    @RealObject private AudioTrack track;
    private long played;
    private long playingSince = -1;

    private long played() {
        // Example: at 44,100 Hz, 500 ms since play gives 500 × 44,100 / 1000 = 22,050 frames.
        // Multiplying before dividing keeps sub-millisecond precision. The min keeps the head at
        // or below the count of written frames.
        long now = playingSince < 0 ? 0
                : (SystemClock.uptimeMillis() - playingSince) * track.getSampleRate() / 1000;
        return Math.min(super.getPlaybackHeadPosition(), played + now);
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) played();
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        // The current run is folded into played before the start time resets, so calling play
        // twice loses no frames.
        played = played();
        playingSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        played = played();
        playingSince = -1;
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        played = 0;
        // After a flush the head restarts at zero, and if the track is playing it counts from now.
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis();
    }
}
