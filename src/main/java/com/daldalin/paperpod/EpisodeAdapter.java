/*
 * Binds the episode list to cards. Each bind reads listening progress from Progress, download
 * state from AudioCache and playback state from PlayerUi, so a full notifyDataSetChanged is enough
 * to refresh them. Taps on a card and on its play button go to the Listener; only pausing is done
 * by the adapter itself.
 */
package com.daldalin.paperpod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.List;

final class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.Holder> {

    interface Listener {
        void onOpen(Episode e);

        void onPlay(Episode e);
    }

    private final Context ctx;
    private final PlayerUi ui;
    private final Listener listener;
    private List<Episode> items = new ArrayList<>();

    EpisodeAdapter(Context ctx, PlayerUi ui, Listener listener) {
        this.ctx = ctx;
        this.ui = ui;
        this.listener = listener;
    }

    void set(List<Episode> list) {
        // Copies the list so later changes by the caller don't alter the rows, then rebinds every
        // row.
        items = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own copy, which set replaces rather than changes in place.
     */
    List<Episode> items() {
        return items;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int type) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_episode, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder h, int pos) {
        Episode e = items.get(pos);
        // Dots separate the date label, the stars and the optional NEW badge.
        String meta = e.dateLabel() + " · " + e.stars();
        // 열어본 적도, 재생한 적도, 끝까지 들은 적도 없으면 NEW 라벨을 붙인다.
        boolean fresh = !Progress.opened(ctx, e.id)
                && Progress.position(ctx, e.id) == 0
                && !Progress.done(ctx, e.id);
        if (fresh) meta += "  " + ctx.getString(R.string.new_badge);
        h.meta.setText(meta);
        h.title.setText(e.titleKo);
        // 현재 재생 대상인 에피소드는 제목을 강조색으로 표시한다.
        int titleColor = ui.isCurrent(e.id)
                ? MaterialColors.getColor(
                h.title, androidx.appcompat.R.attr.colorPrimary)
                : MaterialColors.getColor(
                h.title, com.google.android.material.R.attr.colorOnSurface);
        h.title.setTextColor(titleColor);
        h.tldr.setText(e.tldr);

        // A negative value means no recorded progress and hides the bar; otherwise the value goes
        // to the bar unchanged.
        int permille = Progress.permille(ctx, e.id);
        h.progress.setVisibility(permille >= 0 ? View.VISIBLE : View.GONE);
        if (permille >= 0) h.progress.setProgress(permille);

        // 상태 줄: 오디오 유무, 완청 또는 남은 분, 다운로드 상태
        List<String> parts = new ArrayList<>();
        if (!e.hasAudio()) {
            parts.add(ctx.getString(R.string.no_audio));
        } else if (Progress.done(ctx, e.id)) {
            parts.add(ctx.getString(R.string.played));
        } else {
            // Without a known duration no time-left text is added.
            long dur = Progress.duration(ctx, e.id);
            long posMs = Progress.position(ctx, e.id);
            // Rounded up: 600,000 ms duration at position 90,000 ms gives 510,000 / 60,000 = 8.5,
            // shown as 9 minutes.
            if (dur > 0) parts.add(ctx.getString(R.string.minutes_left,
                    (int) Math.ceil((dur - posMs) / 60000.0)));
        }
        // A running download is shown instead of the saved state.
        int dl = AudioCache.downloadPercent(e.audioUrl);
        if (dl >= 0) parts.add(ctx.getString(R.string.downloading, dl));
        else if (e.hasAudio() && AudioCache.isFullyCached(ctx, e.audioUrl))
            parts.add(ctx.getString(R.string.saved));
        h.status.setText(String.join(" · ", parts));
        // An empty status line is hidden entirely.
        h.status.setVisibility(parts.isEmpty() ? View.GONE : View.VISIBLE);

        boolean playing = ui.isPlaying(e.id);
        // 오디오가 없으면 자리만 남기고 숨긴다
        h.play.setVisibility(e.hasAudio() ? View.VISIBLE : View.INVISIBLE);
        h.play.setImageDrawable(ContextCompat.getDrawable(ctx,
                playing ? R.drawable.ic_pause : R.drawable.ic_play));
        h.play.setContentDescription(ctx.getString(playing ? R.string.pause : R.string.play));
        h.play.setOnClickListener(v -> {
            // Checks the player at click time instead of the bound playing flag, which goes stale
            // if playback changes without a rebind.
            if (ui.isPlaying(e.id)) {
                ui.pause();
                return;
            }
            listener.onPlay(e);
        });
        // The whole card opens the episode; the play button has its own listener.
        h.itemView.setOnClickListener(v -> listener.onOpen(e));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds each child view once per inflated row, so binding doesn't search the view tree again.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final TextView meta, title, tldr, status;
        final LinearProgressIndicator progress;
        final ImageButton play;

        Holder(View v) {
            super(v);
            meta = v.findViewById(R.id.meta);
            title = v.findViewById(R.id.title);
            tldr = v.findViewById(R.id.tldr);
            status = v.findViewById(R.id.status);
            progress = v.findViewById(R.id.progress);
            play = v.findViewById(R.id.play);
        }
    }
}
