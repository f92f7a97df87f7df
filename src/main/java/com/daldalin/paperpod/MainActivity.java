/*
 * Shows the episode list, starting with the cached copy so something appears at once. A network
 * fetch then runs at creation, on pull-to-refresh, and on resume when the last fetch started more
 * than 30 minutes earlier. Fetches run one at a time on a single background thread and post their
 * result back to the UI thread, where show() fills the adapter and toggles the empty view. Tapping
 * a row opens the episode screen by id. The play button passes the adapter's current items and the
 * chosen id to PlayerUi, and every PlayerUi change redraws the list.
 */
package com.daldalin.paperpod;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Episode list: cached-first, pull-to-refresh, tap to open a paper, ▶ to play. */
public class MainActivity extends AppCompatActivity {

    /**
     * A single thread makes overlapping refreshes queue up instead of running in parallel.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private EpisodeAdapter adapter;
    private SwipeRefreshLayout refresh;
    private TextView empty;
    private PlayerUi ui;
    /**
     * Records when a fetch started, not when it finished, so a failed fetch also restarts the
     * 30-minute wait.
     */
    private long lastFetch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SystemBars.pad(findViewById(R.id.root));

        ui = new PlayerUi(this);
        adapter = new EpisodeAdapter(this, ui, new EpisodeAdapter.Listener() {
            @Override public void onOpen(Episode e) {
                startActivity(new Intent(MainActivity.this, EpisodeActivity.class)
                        .putExtra(EpisodeActivity.EXTRA_ID, e.id));
            }
            @Override public void onPlay(Episode e) {
                ui.play(adapter.items(), e.id);
            }
        });
        // Redraws every row whenever player state changes, so per-row playback state stays
        // current.
        ui.setOnChange(adapter::notifyDataSetChanged);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        list.setAdapter(adapter);
        empty = findViewById(R.id.empty);

        refresh = findViewById(R.id.refresh);
        refresh.setOnRefreshListener(this::load);

        // The cached list is shown synchronously, before any network work, so the screen is filled
        // even offline.
        show(EpisodeRepo.cached(this));
        load();
    }

    @Override protected void onStart() { super.onStart(); ui.start(); }

    @Override protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
        // Example: resuming 31 minutes after the last fetch started triggers a new fetch, while
        // resuming at 29 minutes only redraws. The onResume that follows onCreate sees a fresh
        // stamp and does not fetch twice.
        if (System.currentTimeMillis() - lastFetch > 30L * 60_000) load();
    }

    @Override protected void onStop() { ui.stop(); super.onStop(); }

    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }

    private void load() {
        // Stamped on the UI thread before queuing, so the onResume check sees it immediately.
        lastFetch = System.currentTimeMillis();
        refresh.setRefreshing(true);
        io.execute(() -> {
            try {
                // Blocking call, run on the io thread; the UI is only touched inside
                // runOnUiThread.
                List<Episode> fresh = EpisodeRepo.fetch(this);
                runOnUiThread(() -> { refresh.setRefreshing(false); show(fresh); });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    refresh.setRefreshing(false);
                    // Any exception, including a parse error, keeps the current list and only
                    // shows a message, and only while the activity is not finishing.
                    if (!isFinishing())
                        Snackbar.make(refresh, R.string.refresh_failed, Snackbar.LENGTH_LONG).show();
                });
            }
        });
    }

    private void show(List<Episode> items) {
        adapter.set(items);
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
