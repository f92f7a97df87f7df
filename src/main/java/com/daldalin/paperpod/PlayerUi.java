/*
 * Connects the activity to the playback service through a media3 MediaController and drives two
 * views of its state: the mini bar at the bottom of the activity and a bottom-sheet player built
 * on first open. start() builds the controller asynchronously, and a play request made before it
 * connects is kept as a single pending action that runs once it arrives. Each batch of player
 * events goes through onEvents into refreshAll, while a 500 ms main-thread tick keeps the time and
 * progress displays moving. Resume positions, speed and the last-played id are read from and
 * written to Progress, so the bar can show the last episode even with an empty queue.
 */
package com.daldalin.paperpod;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionToken;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.common.util.concurrent.ListenableFuture;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 재생 컨트롤러 래퍼.
 * - 미니 바(하단): 제목·재생/일시정지·뒤로/앞으로
 * - 큰 플레이어 시트: 미니 바를 탭하면 열림. 현재 화면을 벗어나지 않음.
 */
public final class PlayerUi implements Player.Listener {

    /**
     * Speeds offered as chips in the sheet; each chip's tag holds its float, and syncSpeedChips
     * checks the one matching the current speed.
     */
    static final float[] SPEEDS = {0.8f, 1.0f, 1.2f, 1.5f, 1.75f, 2.0f};
    /**
     * 0 turns the sleep timer off and positive values are minutes, sent to the service by
     * setSleep.
     */
    static final int[] SLEEP_MINUTES = {0, 15, 30, 60, -1}; // -1 = 이 에피소드 끝까지

    private final AppCompatActivity act;
    private final View bar;
    private final TextView barTitle, barTime;
    private final ImageButton barPlay;
    private final LinearProgressIndicator barProgress;

    /**
     * Null until the async build in start() completes and again after stop(), so each public
     * action checks it first.
     */
    private MediaController controller;
    private ListenableFuture<MediaController> future;
    private Runnable onChange;
    /**
     * Holds at most one deferred action: a second play() before connection overwrites the first,
     * so only the latest request runs.
     */
    private Runnable pendingAction;

    // 큰 플레이어 시트
    private BottomSheetDialog sheet;
    private TextView sheetTitle, sheetSub, sheetPos, sheetRemain, sleepStatus;
    private ImageButton sheetPlay;
    private SeekBar sheetSeek;
    private ChipGroup speedGroup, sleepGroup;
    /**
     * True while the finger is on the sheet seek bar, so refreshTime leaves the thumb alone
     * mid-drag.
     */
    private boolean userSeeking;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 500 ms from start() until stop() removes it, since a playing position
     * advancing raises no player event that would redraw the clock.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refreshTime();
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Looks up the mini-bar views in the activity's current layout, so it must be constructed
     * after setContentView; tapping the bar outside its buttons opens the big player sheet.
     */
    public PlayerUi(AppCompatActivity activity) {
        this.act = activity;
        bar = activity.findViewById(R.id.player_bar);
        barTitle = activity.findViewById(R.id.bar_title);
        barTime = activity.findViewById(R.id.bar_time);
        barPlay = activity.findViewById(R.id.bar_play);
        barProgress = activity.findViewById(R.id.bar_progress);

        barPlay.setOnClickListener(v -> toggle());
        activity.findViewById(R.id.bar_back).setOnClickListener(v -> {
            if (controller != null) controller.seekBack();
        });
        activity.findViewById(R.id.bar_forward).setOnClickListener(v -> {
            if (controller != null) controller.seekForward();
        });
        bar.setOnClickListener(v -> openSheet());
    }

    public void setOnChange(Runnable cb) {
        this.onChange = cb;
    }

    /**
     * The future completes on the main executor, where the listener stores the controller,
     * subscribes to its events, redraws and runs any pending action.
     */
    public void start() {
        SessionToken token =
                new SessionToken(act, new ComponentName(act, PlaybackService.class));
        future = new MediaController.Builder(act, token).buildAsync();
        // Captures this particular future so the listener can tell whether stop() or a later
        // start() replaced it before it completed; a stale result is ignored.
        ListenableFuture<MediaController> f = future;
        f.addListener(() -> {
            if (f != future) return;
            try {
                // If the connection fails the controller stays null, the UI keeps its disconnected
                // form and pendingAction stays stored.
                controller = f.get();
            } catch (Exception ignore) {
                // 세션 연결 실패
                return;
            }
            controller.addListener(this);
            refreshAll();
            // The field is cleared before running so the deferred request runs only once.
            if (pendingAction != null) {
                Runnable p = pendingAction;
                pendingAction = null;
                p.run();
            }
        }, ContextCompat.getMainExecutor(act));
        // The tick starts at once; until the controller connects, refreshTime shows the stored
        // progress of the last episode.
        handler.post(tick);
    }

    /**
     * Reverses start(): stops the tick, closes the sheet, unsubscribes and releases the future;
     * nulling future also makes a late listener from this start() bail out on its f != future
     * check.
     */
    public void stop() {
        handler.removeCallbacks(tick);
        if (sheet != null) sheet.dismiss();
        if (controller != null) controller.removeListener(this);
        if (future != null) MediaController.releaseFuture(future);
        controller = null;
        future = null;
    }

    // ===== 외부에서 쓰는 제어 =====

    public String currentId() {
        // Null when disconnected or when nothing is current; otherwise the mediaId set by toItem,
        // which is the episode id.
        MediaItem m = controller == null ? null : controller.getCurrentMediaItem();
        return m == null ? null : m.mediaId;
    }

    /**
     * True only for the episode actually sounding, not one loaded but paused.
     */
    public boolean isPlaying(String id) {
        return controller != null && controller.isPlaying() && id.equals(currentId());
    }

    /**
     * Unlike isPlaying, this also holds while the current item is paused.
     */
    public boolean isCurrent(String id) {
        return id.equals(currentId());
    }

    /** 에피소드 목록 전체를 큐로 깔고 지정 항목부터 재생 (이어듣기 위치 적용) */
    public void play(List<Episode> episodes, String id) {
        // Before the controller connects, the request is stored and replayed by start()'s
        // listener.
        if (controller == null) {
            pendingAction = () -> play(episodes, id);
            return;
        }
        // Tapping the current episode again resumes it; after it has ended it restarts from 0
        // instead of staying at the end.
        if (id.equals(currentId())) {
            // 이미 현재 항목이면 큐를 다시 깔지 않고 그대로 재생
            if (controller.getPlaybackState() == Player.STATE_ENDED) controller.seekTo(0);
            controller.play();
            return;
        }
        // 현재 걸 저장해두고 전환
        String prev = currentId();
        if (prev != null) {
            long d = controller.getDuration();
            Progress.save(act, prev, controller.getCurrentPosition(),
                    d == C.TIME_UNSET ? 0 : d);
        }
        // Only episodes with audio enter the queue, so startIndex counts kept items: with A (no
        // audio), B, C and id C, the queue is [B, C] and startIndex is 1.
        List<MediaItem> items = new ArrayList<>();
        int startIndex = 0;
        for (Episode e : episodes) {
            if (!e.hasAudio()) continue;
            if (e.id.equals(id)) startIndex = items.size();
            items.add(toItem(e));
        }
        // With nothing playable the call ends here, though the previous position was already
        // saved.
        if (items.isEmpty()) return;
        // A finished episode starts from 0; otherwise the saved position is used, which is 0 when
        // nothing was stored.
        long startMs = !Progress.done(act, id) ? Progress.position(act, id) : 0;
        controller.setMediaItems(items, startIndex, startMs);
        // Speed is one global setting, restored from Progress on every new queue.
        controller.setPlaybackSpeed(Progress.speed(act));
        controller.prepare();
        controller.play();
        // Remembered so toggle() and the mini bar can offer this episode once the queue is empty.
        Progress.setLastId(act, id);
    }

    public void pause() {
        if (controller != null) controller.pause();
    }

    /**
     * Shared by the bar and sheet play buttons.
     */
    private void toggle() {
        if (controller == null) return;
        // With an empty queue it restarts the last-played episode from the cached list, going
        // through play() so its resume position applies.
        if (controller.getMediaItemCount() == 0) {
            // 큐가 비어 있으면 마지막 걸 시작
            String last = Progress.lastId(act);
            if (last != null) play(EpisodeRepo.cached(act), last);
            return;
        }
        if (controller.isPlaying()) {
            controller.pause();
        } else {
            // 끝까지 들었으면 처음부터
            if (controller.getPlaybackState() == Player.STATE_ENDED) controller.seekTo(0);
            // An idle player has to be prepared again before play() produces sound.
            if (controller.getPlaybackState() == Player.STATE_IDLE) controller.prepare();
            controller.play();
        }
    }

    /**
     * The media id is the episode id that currentId, isPlaying and play compare against; the URI
     * is also placed in the request metadata so it travels with the item to the session.
     */
    static MediaItem toItem(Episode e) {
        Uri uri = Uri.parse(e.audioUrl);
        return new MediaItem.Builder()
                .setMediaId(e.id)
                .setUri(uri)
                .setRequestMetadata(new MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(e.titleKo)
                        .setArtist("Physical AI Paper Pod")
                        .setAlbumTitle(e.title)
                        .setIsPlayable(true)
                        .build())
                .build();
    }

    // ===== Player.Listener =====

    @Override
    public void onEvents(Player player, Player.Events events) {
        // Redraws everything, then runs the owner's callback registered with setOnChange.
        refreshAll();
        if (onChange != null) onChange.run();
    }

    // ===== 화면 갱신 =====

    /** 미니 바에 올릴 에피소드 — 재생 중/마지막 재생 중 하나 */
    private Episode currentEpisode() {
        // Falls back to the last-played id so the bar can show an episode with nothing loaded;
        // null if neither id exists or the repository has no such episode.
        String id = currentId();
        if (id == null) id = Progress.lastId(act);
        if (id == null) return null;
        return EpisodeRepo.find(act, id);
    }

    private void refreshAll() {
        // The bar shows when a queue exists, or when a remembered episode still has audio to
        // resume.
        boolean hasQueue = controller != null && controller.getMediaItemCount() > 0;
        Episode ep = currentEpisode();
        boolean show = hasQueue || (ep != null && ep.hasAudio());
        bar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;

        // Prefers the player's metadata title, which toItem filled from titleKo, and falls back to
        // the stored episode.
        String title = hasQueue && controller.getMediaMetadata().title != null
                ? controller.getMediaMetadata().title.toString()
                : (ep != null ? ep.titleKo : "");
        barTitle.setText(title);
        boolean playing = controller != null && controller.isPlaying();
        // 시트가 열려 있으면 그 버튼도 같이 맞춘다
        int playIcon = playing ? R.drawable.ic_pause : R.drawable.ic_play;
        barPlay.setImageResource(playIcon);
        barPlay.setContentDescription(act.getString(playing ? R.string.pause : R.string.play));

        // Sheet views exist only after openSheet, so they are written only while it is showing.
        if (sheet != null && sheet.isShowing()) {
            sheetTitle.setText(title);
            sheetSub.setText(ep != null ? ep.title : "");
            sheetPlay.setImageResource(playIcon);
            syncSpeedChips();
        }
        refreshTime();
    }

    private void refreshTime() {
        // Skips all work while the bar is hidden, including the sheet update.
        if (bar.getVisibility() != View.VISIBLE) return;
        long pos = 0, dur = 0;
        // A loaded queue gives live values, with C.TIME_UNSET turned into 0 so no ratio is drawn;
        // otherwise the episode's stored position and length are shown.
        if (controller != null && controller.getMediaItemCount() > 0) {
            pos = Math.max(0, controller.getCurrentPosition());
            dur = controller.getDuration() == C.TIME_UNSET
                    ? 0 : controller.getDuration();
        } else {
            Episode ep = currentEpisode();
            if (ep == null) return;
            pos = Progress.position(act, ep.id);
            dur = Progress.duration(act, ep.id);
        }
        // Progress is on a 0–1000 scale: 150000 ms of 600000 ms gives 250.
        barProgress.setProgress(dur > 0 ? (int) (pos * 1000 / dur) : 0);
        // Without a known length only the position shows, e.g. "2:30" rather than "2:30 / 10:00".
        barTime.setText(dur > 0 ? fmt(pos) + " / " + fmt(dur) : fmt(pos));

        if (sheet != null && sheet.isShowing()) {
            if (!userSeeking) sheetSeek.setProgress(dur > 0 ? (int) (pos * 1000 / dur) : 0);
            sheetPos.setText(fmt(pos));
            // Remaining time shows as "-7:30" for 600000 ms minus 150000 ms, clamped at zero.
            sheetRemain.setText(dur > 0 ? "-" + fmt(Math.max(0, dur - pos)) : "");
            // Runs with every tick, so the sleep status clears once the timer's end time has
            // passed.
            refreshSleep();
        }
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on: 3725000 ms gives "1:02:05" and
     * 65000 ms gives "1:05"; minutes are unpadded when there are no hours.
     */
    static String fmt(long ms) {
        long s = ms / 1000;
        long h = s / 3600, m = (s % 3600) / 60, ss = s % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, ss);
        return String.format(Locale.US, "%d:%02d", m, ss);
    }

    // ===== 큰 플레이어 시트 =====

    private void openSheet() {
        // Views and chips are built once and reused; later opens only show the sheet and redraw.
        if (sheet == null) {
            View v = LayoutInflater.from(act).inflate(R.layout.sheet_player, null);
            sheetTitle = v.findViewById(R.id.sheet_title);
            sheetSub = v.findViewById(R.id.sheet_sub);
            sheetPos = v.findViewById(R.id.sheet_pos);
            sheetRemain = v.findViewById(R.id.sheet_remain);
            sheetPlay = v.findViewById(R.id.sheet_play);
            sheetSeek = v.findViewById(R.id.sheet_seek);
            speedGroup = v.findViewById(R.id.speed_group);
            sleepGroup = v.findViewById(R.id.sleep_group);
            sleepStatus = v.findViewById(R.id.sleep_status);

            sheetPlay.setOnClickListener(x -> toggle());
            v.findViewById(R.id.sheet_back).setOnClickListener(x -> {
                if (controller != null) controller.seekBack();
            });
            v.findViewById(R.id.sheet_forward).setOnClickListener(x -> {
                if (controller != null) controller.seekForward();
            });
            // Opens the episode screen for whatever the bar shows, the current or the last-played
            // episode.
            v.findViewById(R.id.sheet_report).setOnClickListener(x -> {
                Episode ep = currentEpisode();
                if (ep != null) {
                    if (sheet != null) sheet.dismiss();
                    // 같은 에피소드를 보고 있는 게 아닐 때만 화면을 연다 — 아니면 시트만 닫힌다
                    if (!(act instanceof EpisodeActivity)
                            || !ep.id.equals(((EpisodeActivity) act).episodeId())) {
                        act.startActivity(new Intent(act, EpisodeActivity.class)
                                .putExtra(EpisodeActivity.EXTRA_ID, ep.id));
                    }
                }
            });

            sheetSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                    // While dragging, the position label previews the target without seeking:
                    // progress 250 of a 600000 ms item shows "2:30".
                    if (fromUser && controller != null
                            && controller.getDuration() != C.TIME_UNSET) {
                        sheetPos.setText(fmt(controller.getDuration() * p / 1000));
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar s) { userSeeking = true; }
                @Override public void onStopTrackingTouch(SeekBar s) {
                    userSeeking = false;
                    // The seek happens only on release, on the same 0–1000 scale; with an unknown
                    // duration the drag is dropped.
                    if (controller != null
                            && controller.getDuration() != C.TIME_UNSET) {
                        controller.seekTo(controller.getDuration() * s.getProgress() / 1000);
                    }
                }
            });

            // Each chip closes over its own speed; a tap sets the player, stores the speed for
            // future queues and rechecks the chips so just one stays checked.
            for (float s : SPEEDS) {
                Chip c = new Chip(act);
                // Whole values print as "1.0x" or "2.0x"; others use the float's own text, such as
                // "1.75x".
                c.setText(String.format(Locale.US, s == (int) s ? "%.1fx" : "%sx", s));
                c.setCheckable(true);
                c.setTag(s);
                c.setOnClickListener(x -> {
                    if (controller != null) controller.setPlaybackSpeed(s);
                    Progress.setSpeed(act, s);
                    syncSpeedChips();
                });
                speedGroup.addView(c);
            }

            // The tag holds the minute value refreshSleep matches; the label reads off, end of
            // episode, or the count followed by 분.
            for (int min : SLEEP_MINUTES) {
                Chip c = new Chip(act);
                c.setText(min == 0 ? act.getString(R.string.sleep_off)
                        : min < 0 ? act.getString(R.string.sleep_end) : min + "분");
                c.setCheckable(true);
                c.setTag(min);
                c.setOnClickListener(x -> setSleep(min));
                sleepGroup.addView(c);
            }

            sheet = new BottomSheetDialog(act);
            sheet.setContentView(v);
        }
        // refreshAll runs after show because it writes sheet views only while the sheet is
        // showing.
        sheet.show();
        refreshAll();
    }

    /**
     * Reads the live speed when connected, else the stored one; the 0.01 tolerance avoids exact
     * float equality between tag and player value.
     */
    private void syncSpeedChips() {
        float current = controller != null
                ? controller.getPlaybackParameters().speed : Progress.speed(act);
        for (int i = 0; i < speedGroup.getChildCount(); i++) {
            Chip c = (Chip) speedGroup.getChildAt(i);
            c.setChecked(Math.abs((float) c.getTag() - current) < 0.01f);
        }
    }

    /**
     * Sends the minutes to the service as custom-command args and changes nothing locally; the
     * result comes back through the session extras that refreshSleep reads. Ignored while
     * disconnected.
     */
    private void setSleep(int minutes) {
        if (controller == null) return;
        Bundle b = new Bundle();
        b.putInt(PlaybackService.ARG_MINUTES, minutes);
        controller.sendCustomCommand(
                new SessionCommand(PlaybackService.CMD_SLEEP, Bundle.EMPTY), b);
    }

    /**
     * Derives the status text and checked chip from the session extras rather than local state, so
     * the sheet mirrors the service's timer.
     */
    private void refreshSleep() {
        if (controller == null) return;
        Bundle extras = controller.getSessionExtras();
        // EXTRA_SLEEP_AT is compared with wall-clock milliseconds, and 0 means no timer.
        long endAt = extras.getLong(PlaybackService.EXTRA_SLEEP_AT, 0);
        boolean atEnd = extras.getBoolean(PlaybackService.EXTRA_SLEEP_END, false);
        // Left at 0 when neither a timer nor end mode is active, which checks the off chip.
        int checkedMinutes = 0;
        if (endAt > System.currentTimeMillis()) {
            // A running timer shows its end time as local HH:mm.
            checkedMinutes = -2;
            sleepStatus.setText(act.getString(R.string.sleep_until,
                    new SimpleDateFormat("HH:mm", Locale.KOREA).format(new Date(endAt))));
        } else if (atEnd) {
            // End-of-episode mode checks the -1 chip.
            checkedMinutes = -1;
            sleepStatus.setText(R.string.sleep_at_end);
        } else {
            sleepStatus.setText("");
        }
        for (int i = 0; i < sleepGroup.getChildCount(); i++) {
            Chip c = (Chip) sleepGroup.getChildAt(i);
            int min = (int) c.getTag();
            // 타이머가 돌고 있으면(-2) 어느 칩도 체크하지 않는다
            c.setChecked(checkedMinutes != -2 && min == checkedMinutes);
        }
    }
}
