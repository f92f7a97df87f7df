/*
 * Drives PlaybackService's player through the list rows, the player bar, its sheet, the report
 * screen and a bare MediaController. PacedAudioTrack makes positions advance with the clock rather
 * than jumping to the end of the written audio. Each test resets the stub, launches through Host
 * and waits with Host.until, since the player runs on its own thread and streams from the stub.
 * Host.stop() between phases ends the service, so the next launch binds a fresh one; this lets the
 * tests check what Progress keeps across services. Episode 2501.00001 lasts 0:35, as the bar
 * shows.
 */
package com.daldalin.paperpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionToken;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.common.util.concurrent.ListenableFuture;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class PlayerTest {

    /**
     * Set by openList(), and replaced when a test opens the list again.
     */
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private void openList() throws InterruptedException {
        main = Host.launch().get();
        list = main.findViewById(R.id.list);
        Host.until(() -> list.getChildCount() == 3);
    }

    /** Presses ▶ on a row and waits until that episode plays. */
    private void playRow(int row, String id) throws InterruptedException {
        list.getChildAt(row).findViewById(R.id.play).performClick();
        // Both conditions are needed, because isPlaying alone could hold while another queued item
        // plays.
        Host.until(() -> Host.player().isPlaying() && id.equals(Host.player().getCurrentMediaItem().mediaId));
    }

    private Dialog openSheet() {
        main.findViewById(R.id.player_bar).performClick();
        // The bar's click shows the sheet as a dialog; getLatestDialog returns the most recently
        // shown one.
        return ShadowDialog.getLatestDialog();
    }

    private static Chip chip(Dialog sheet, int group, String text) {
        ChipGroup chips = sheet.findViewById(group);
        for (int i = 0; i < chips.getChildCount(); i++) {
            Chip c = (Chip) chips.getChildAt(i);
            if (c.getText().toString().equals(text)) return c;
        }
        // Inside Host.until, this error fails the test at once instead of being retried.
        throw new AssertionError("no chip " + text);
    }

    private static String playDescription(View row) {
        // String.valueOf turns a missing description into "null" instead of throwing.
        return String.valueOf(row.findViewById(R.id.play).getContentDescription());
    }

    /** Job 4: ▶ queues the episodes with audio and plays the chosen one where it stopped. */
    @Test
    public void playQueuesEpisodesWithAudioFromTheSavedPosition() throws Exception {
        // Stores 10 s played out of 35 s, so playback should resume from there.
        Progress.save(RuntimeEnvironment.getApplication(), "2501.00001", 10_000, 35_000);
        openList();
        playRow(0, "2501.00001");
        Player player = Host.player();
        // Only two items are queued, because the third stub episode has no audio.
        assertEquals(2, player.getMediaItemCount());
        assertTrue(player.getCurrentPosition() >= 10_000);
        Host.until(() -> playDescription(list.getChildAt(0)).equals("일시정지"));
        TextView title = list.getChildAt(0).findViewById(R.id.title);
        // The row of the playing episode is drawn in the brand color.
        assertEquals(main.getColor(R.color.brand), title.getCurrentTextColor());

        list.getChildAt(0).findViewById(R.id.play).performClick();
        Host.until(() -> !player.isPlaying());
        Host.until(() -> playDescription(list.getChildAt(0)).equals("재생"));
    }

    /** Job 5: the bar shows and moves the current episode; its sheet seeks and opens the report. */
    @Test
    public void barAndSheetControlTheCurrentEpisode() throws Exception {
        openList();
        playRow(0, "2501.00001");
        // Pausing first keeps the position still, so the seek arithmetic below is exact.
        main.findViewById(R.id.bar_play).performClick();
        Player player = Host.player();
        Host.until(() -> !player.isPlaying());
        long at = player.getCurrentPosition();
        assertEquals("영상으로 배우는 물체 잡기", Host.text(main.findViewById(R.id.player_bar), R.id.bar_title));
        main.findViewById(R.id.bar_forward).performClick();
        // Forward 30 s and then back 15 s leaves a net 15 s. For example, at = 200 gives 30,200
        // and then 15,200, shown as 0:15.
        Host.until(() -> player.getCurrentPosition() == at + 30_000);
        main.findViewById(R.id.bar_back).performClick();
        Host.until(() -> player.getCurrentPosition() == at + 15_000);
        Host.until(() -> Host.text(main.findViewById(R.id.player_bar), R.id.bar_time)
                .equals(PlayerUi.fmt(at + 15_000) + " / 0:35"));

        Dialog sheet = openSheet();
        assertTrue(sheet.isShowing());
        SeekBar seek = sheet.findViewById(R.id.sheet_seek);
        // 600 of the bar's 1000 steps is 35,000 × 600 / 1000 = 21,000 ms, leaving 14 s, shown as
        // -0:14.
        seek.setProgress(600);
        // setProgress alone doesn't end a drag, so the listener's stop-tracking callback is called
        // as a finger lift would.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Host.until(() -> player.getCurrentPosition() == 21_000);
        Host.until(() -> ((TextView) sheet.findViewById(R.id.sheet_remain)).getText().toString().equals("-0:14"));

        sheet.findViewById(R.id.sheet_report).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(main, EpisodeActivity.class), next.getComponent());
        assertEquals("2501.00001", next.getStringExtra(EpisodeActivity.EXTRA_ID));
    }

    /** Job 6: a speed chip sets the speed and stores it; the next queue plays at it. */
    @Test
    public void speedChipSetsAndKeepsTheSpeed() throws Exception {
        openList();
        playRow(0, "2501.00001");
        Chip fast = chip(openSheet(), R.id.speed_group, "1.5x");
        fast.performClick();
        // The chip acts through the session, so its effect on the player is waited for.
        Host.until(() -> Host.player().getPlaybackParameters().speed == 1.5f);
        assertEquals(1.5f, Progress.speed(main), 0f);
        assertTrue(fast.isChecked());

        // A new service and a new queue still play at 1.5x, so the speed is read from Progress and
        // not from the old player.
        Host.stop();
        openList();
        playRow(1, "2501.00002");
        assertEquals(1.5f, Host.player().getPlaybackParameters().speed, 0f);
    }

    /** Job 7: the sleep chips pause after N minutes or at the episode's end, or cancel. */
    @Test
    public void sleepChipsPauseLaterOrAtTheEndOfTheEpisode() throws Exception {
        openList();
        playRow(0, "2501.00001");
        Dialog sheet = openSheet();
        TextView status = sheet.findViewById(R.id.sleep_status);
        chip(sheet, R.id.sleep_group, "15분").performClick();
        Host.until(() -> status.getText().toString().endsWith("에 멈춥니다"));
        // The player's own thread waits, so that the queue doesn't run out within those minutes.
        Looper playback = ((ExoPlayer) Host.player()).getPlaybackLooper();
        shadowOf(playback).pause();
        // idleFor moves the simulated clock 15 minutes at once, firing the timer without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertFalse(Host.player().getPlayWhenReady());
        // The player's thread then catches up, and the sheet shows the timer as cleared, with the
        // off chip checked.
        shadowOf(playback).unPause();
        Host.until(() -> status.getText().length() == 0 && chip(sheet, R.id.sleep_group, "끄기").isChecked());

        // Resumes playback after the timer's pause, so the end-of-episode mode is tested while
        // playing.
        sheet.findViewById(R.id.sheet_play).performClick();
        chip(sheet, R.id.sleep_group, "에피소드 끝").performClick();
        Host.until(() -> status.getText().toString().equals("이 에피소드가 끝나면 멈춥니다"));
        assertTrue(chip(sheet, R.id.sleep_group, "에피소드 끝").isChecked());
        chip(sheet, R.id.sleep_group, "끄기").performClick();
        Host.until(() -> status.getText().length() == 0);
        chip(sheet, R.id.sleep_group, "에피소드 끝").performClick();
        Host.until(() -> status.getText().length() > 0);
        // Seeks to 1 s before the 35 s end. The queue moves on to 2501.00002 and then pauses, and
        // the finished episode is marked done.
        Host.player().seekTo(34_000);
        Host.until(() -> "2501.00002".equals(Host.player().getCurrentMediaItem().mediaId));
        Host.until(() -> !Host.player().isPlaying());
        assertTrue(Progress.done(main, "2501.00001"));
    }

    /** Job 8: the position is kept while playing and on pause, resumed, and an ended episode is played. */
    @Test
    public void positionIsKeptAndResumedAndAnEndedEpisodeCountsAsPlayed() throws Exception {
        openList();
        playRow(0, "2501.00001");
        // After more than 1 s of play, 5 s of idling gives the periodic save time to run.
        Host.until(() -> Host.player().getCurrentPosition() > 1_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Progress.position(main, "2501.00001") > 0);
        main.findViewById(R.id.bar_play).performClick();
        Host.until(() -> !Host.player().isPlaying());
        long saved = Progress.position(main, "2501.00001");
        // On pause the stored position matches the player's within 50 ms.
        assertEquals(Host.player().getCurrentPosition(), saved, 50);

        Host.stop();
        EpisodeActivity report = Host.report("2501.00001").get();
        // With nothing queued, the bar shows the last episode where it stopped.
        Host.until(() -> Host.text(report.findViewById(R.id.player_bar), R.id.bar_time)
                .equals(PlayerUi.fmt(saved) + " / 0:35"));
        // The play button's label is built from the saved position.
        assertEquals(PlayerUi.fmt(saved) + "부터 이어 듣기", Host.text(report.findViewById(R.id.root), R.id.btn_play));
        report.findViewById(R.id.btn_play).performClick();
        Host.until(() -> Host.player().isPlaying());
        assertTrue(Host.player().getCurrentPosition() >= saved);

        Host.stop();
        openList();
        playRow(1, "2501.00002");
        // Plays 2501.00002 to its end, which must mark it done and relabel its row.
        Host.until(() -> Host.player().getPlaybackState() == Player.STATE_ENDED);
        assertTrue(Progress.done(main, "2501.00002"));
        Host.until(() -> Host.text(list.getChildAt(1), R.id.status).startsWith("다 들음"));
        playRow(1, "2501.00002");
        // A done episode restarts near zero, because a done episode's stored position is 0.
        assertTrue(Host.player().getCurrentPosition() < 2_000);

        Host.stop();
        assertEquals("처음부터 다시 듣기",
                Host.text(Host.report("2501.00002").get().findViewById(R.id.root), R.id.btn_play));
    }

    /** Job 11: the session's buttons, activity and notification; a removed task stops the idle service. */
    @Test
    public void sessionPublishesItsButtonsAndNotificationAndStopsWhenIdle() throws Exception {
        openList();
        playRow(0, "2501.00001");
        PlaybackService service = Host.service.get();
        MediaSession session = service.onGetSession(null);
        // The two custom buttons are expected in this order: back 15 s, then forward 30 s.
        List<CommandButton> buttons = session.getMediaButtonPreferences();
        assertEquals(CommandButton.ICON_SKIP_BACK_15, buttons.get(0).icon);
        assertEquals(Player.COMMAND_SEEK_BACK, buttons.get(0).playerCommand);
        assertEquals(CommandButton.ICON_SKIP_FORWARD_30, buttons.get(1).icon);
        assertEquals(Player.COMMAND_SEEK_FORWARD, buttons.get(1).playerCommand);
        assertEquals(new ComponentName(main, MainActivity.class),
                shadowOf(session.getSessionActivity()).getSavedIntent().getComponent());

        // The foreground notification is posted asynchronously after playback starts.
        Host.until(() -> shadowOf(service).getLastForegroundNotification() != null);
        assertEquals(R.drawable.ic_stat_paperpod,
                shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        assertEquals("재생", notifications.getNotificationChannels().get(0).getName().toString());

        service.onTaskRemoved(new Intent());
        // While playing, removing the task leaves the service running; once paused, the same call
        // stops it.
        assertFalse(shadowOf(service).isStoppedBySelf());
        Host.player().pause();
        service.onTaskRemoved(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The sleep command's minutes: positive sets a time, negative the episode's end, 0 or none cancels. */
    @Test
    public void sleepCommandReadsItsMinutes() throws Exception {
        // Only the service is bound here, with no activity, so the command reaches it through a
        // bare MediaController.
        Host.service = Host.bindService();
        ListenableFuture<MediaController> future = new MediaController.Builder(RuntimeEnvironment.getApplication(),
                new SessionToken(RuntimeEnvironment.getApplication(),
                        new ComponentName(RuntimeEnvironment.getApplication(), PlaybackService.class))).buildAsync();
        // The controller connects through the shadow binding asynchronously, so the future is
        // waited on before get().
        Host.until(future::isDone);
        MediaController controller = future.get();
        SessionCommand sleep = new SessionCommand(PlaybackService.CMD_SLEEP, Bundle.EMPTY);
        Bundle minutes = new Bundle();
        minutes.putInt(PlaybackService.ARG_MINUTES, 90);
        // Read before sending, so 90 minutes must put the stop time at least before + 5,400,000
        // ms.
        long before = System.currentTimeMillis();
        controller.sendCustomCommand(sleep, minutes);
        Host.until(() -> controller.getSessionExtras().getLong(PlaybackService.EXTRA_SLEEP_AT) > 0);
        assertTrue(controller.getSessionExtras().getLong(PlaybackService.EXTRA_SLEEP_AT) >= before + 90 * 60_000L);

        minutes.putInt(PlaybackService.ARG_MINUTES, -3);
        controller.sendCustomCommand(sleep, minutes);
        Host.until(() -> controller.getSessionExtras().getBoolean(PlaybackService.EXTRA_SLEEP_END));
        // End-of-episode mode clears the timed stop to 0.
        assertEquals(0, controller.getSessionExtras().getLong(PlaybackService.EXTRA_SLEEP_AT));

        // An empty bundle has no minutes and cancels end-of-episode mode.
        controller.sendCustomCommand(sleep, Bundle.EMPTY);
        Host.until(() -> !controller.getSessionExtras().getBoolean(PlaybackService.EXTRA_SLEEP_END));
        minutes.putInt(PlaybackService.ARG_MINUTES, 5);
        controller.sendCustomCommand(sleep, minutes);
        Host.until(() -> controller.getSessionExtras().getLong(PlaybackService.EXTRA_SLEEP_AT) > 0);
        minutes.putInt(PlaybackService.ARG_MINUTES, 0);
        // Zero minutes cancels the 5-minute timer set just before.
        controller.sendCustomCommand(sleep, minutes);
        Host.until(() -> controller.getSessionExtras().getLong(PlaybackService.EXTRA_SLEEP_AT) == 0);
        controller.release();
    }
}
