/*
 * Shows one episode, found by the id extra. The toolbar carries its title and metadata, and a
 * WebView shows its page with the site's own header, audio block and footer hidden. Play/pause and
 * download go through PlayerUi and AudioCache. Button labels are not driven by events: a
 * main-thread runnable rebuilds them every second between onStart and onStop, and again after each
 * click. Links inside the page go three ways: other episode pages stay in the WebView, the list
 * page closes the screen, and everything else opens in an external app.
 */
package com.daldalin.paperpod;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public class EpisodeActivity extends AppCompatActivity {

    public static final String EXTRA_ID = "id";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself, so it repeats every second until onStop removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refreshButtons();
            handler.postDelayed(this, 1000);
        }
    };
    private Episode episode;
    private PlayerUi ui;
    private MaterialButton btnPlay;
    private MaterialButton btnDownload;

    /**
     * 페이지의 헤더, 오디오 블록, 푸터, 뒤로 링크를 숨기는 스타일을 주입한다.
     * 웹 UI가 바뀌면 이 셀렉터를 같이 고친다.
     */
    private static final String HIDE_WEB_CHROME =
            "(function(){var s=document.createElement('style');s.textContent="
          + "'header.top,.audio-block,footer,a.back{display:none !important}"
          + "main{padding-top:4px}';document.head.appendChild(s);})();";

    /**
     * Null until onCreate has found the episode.
     */
    String episodeId() {
        return episode == null ? null : episode.id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // EdgeToEdge has to be enabled before super.onCreate.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        episode = EpisodeRepo.find(this, getIntent().getStringExtra(EXTRA_ID));
        // An unknown id closes the screen and leaves ui null, which the null checks in onStart and
        // onStop allow for.
        if (episode == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_episode);
        SystemBars.pad(findViewById(R.id.root));

        // 상세 화면을 열면 열어본 것으로 기록한다.
        Progress.markOpened(this, episode.id);

        MaterialToolbar top = findViewById(R.id.toolbar);
        top.setTitle(episode.titleKo);
        top.setSubtitle(episode.dateLabel() + " · " + episode.stars() + " · arXiv " + episode.id);
        top.setNavigationOnClickListener(v -> finish());

        ui = new PlayerUi(this);
        btnPlay = findViewById(R.id.btn_play);
        btnDownload = findViewById(R.id.btn_download);
        MaterialButton btnNotebook = findViewById(R.id.btn_notebook);

        btnPlay.setEnabled(episode.hasAudio());
        // Pauses only when this episode is the one playing; otherwise it asks PlayerUi to play it
        // from the cached list. The label is refreshed at once instead of waiting for the tick.
        btnPlay.setOnClickListener(v -> {
            if (ui.isPlaying(episode.id)) ui.pause();
            else ui.play(EpisodeRepo.cached(this), episode.id);
            refreshButtons();
        });
        btnDownload.setVisibility(episode.hasAudio() ? View.VISIBLE : View.GONE);
        btnDownload.setOnClickListener(v -> onDownload());

        btnNotebook.setVisibility(episode.notebookUrl != null ? View.VISIBLE : View.GONE);
        // Reachable only when notebookUrl is non-null, because the button is hidden otherwise.
        btnNotebook.setOnClickListener(v -> openExternal(Uri.parse(episode.notebookUrl)));

        // 페이지 안의 링크: 에피소드 본문(p/*.html)은 앱 안에서 열고,
        // 목록(BASE, index.html)이면 화면을 닫고, 나머지는 외부 앱으로 넘긴다.
        LinearProgressIndicator loading = findViewById(R.id.web_loading);
        WebView web = findViewById(R.id.web);
        WebSettings ws = web.getSettings();
        // JavaScript must be on for the style injection in onPageFinished to run.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Offline, cached pages are used even if stale, so a page opened before can still show.
        ws.setCacheMode(isOnline() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        if (!isOnline()) Toast.makeText(this, R.string.offline_report, Toast.LENGTH_SHORT).show();
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView v, String url, Bitmap icon) {
                loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                // Runs after every page load, including moves to other episode pages, because each
                // new document starts without the injected style.
                v.evaluateJavascript(HIDE_WEB_CHROME, null);
                loading.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                String s = u.toString();
                // Returning false lets the WebView load the URL itself; returning true means it
                // was handled here.
                if (s.startsWith(Episode.BASE + "p/") && s.endsWith(".html")) return false; // 본문 계속 로드
                if (s.equals(Episode.BASE) || s.equals(Episode.BASE + "index.html")) {
                    finish();
                    return true;
                }
                openExternal(u);
                return true;
            }
        });
        web.loadUrl(episode.pageUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player is started and stopped with the activity's visibility, and the tick is posted
        // at once so labels are current on return.
        if (ui != null) ui.start();
        handler.post(tick);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(tick);
        if (ui != null) ui.stop();
        super.onStop();
    }

    private void refreshButtons() {
        // Episodes without audio keep their disabled button and are never relabelled.
        if (episode == null || !episode.hasAudio()) return;
        if (ui.isPlaying(episode.id)) {
            btnPlay.setText(R.string.pause);
            btnPlay.setIconResource(R.drawable.ic_pause);
        } else {
            long pos = Progress.position(this, episode.id);
            // 위치가 0이거나 완청이면 이어듣기 안내 대신 처음부터로 표시
            if (ui.isCurrent(episode.id) || (pos > 0 && !Progress.done(this, episode.id))) {
                btnPlay.setText(getString(R.string.resume_from, PlayerUi.fmt(pos)));
            } else {
                btnPlay.setText(
                        Progress.done(this, episode.id) ? R.string.replay : R.string.play
                );
            }
            btnPlay.setIconResource(R.drawable.ic_play);
        }

        int pct = AudioCache.downloadPercent(episode.audioUrl);
        // Polled every tick, so each failed download clears the flag and shows the toast once.
        if (AudioCache.consumeFailure(episode.audioUrl)) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
        }
        // An active download takes precedence over the saved state; pct is -1 when idle.
        if (pct >= 0) {
            btnDownload.setText(getString(R.string.downloading, pct));
            btnDownload.setIconResource(R.drawable.ic_download);
        } else if (AudioCache.isFullyCached(this, episode.audioUrl)) {
            btnDownload.setText(R.string.saved);
            btnDownload.setIconResource(R.drawable.ic_check);
        } else {
            // Size in whole megabytes by integer division, e.g. 52,428,800 bytes → 50MB. An
            // unknown size adds nothing.
            String size = episode.audioBytes > 0
                    ? " (" + episode.audioBytes / (1024 * 1024) + "MB)" : "";
            btnDownload.setText(getString(R.string.download) + size);
            btnDownload.setIconResource(R.drawable.ic_download);
        }
    }

    private void onDownload() {
        if (AudioCache.downloadPercent(episode.audioUrl) >= 0) return; // 진행 중 — 무시
        if (AudioCache.isFullyCached(this, episode.audioUrl)) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.delete_download)
                    .setMessage(R.string.delete_download_q)
                    .setPositiveButton(R.string.delete, (d, w) -> {
                        AudioCache.remove(this, episode.audioUrl);
                        // 삭제는 비동기 — 즉시 조회하면 여전히 '완료'로 나온다
                        handler.postDelayed(this::refreshButtons, 300);
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            // Refreshes right away so the button shows 0% before the next tick.
            AudioCache.download(this, episode.audioUrl);
            refreshButtons();
        }
    }

    private void openExternal(Uri uri) {
        try {
            // Links that no app can handle are silently ignored.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private boolean isOnline() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        // Without a ConnectivityManager the device is assumed online. With no active network the
        // capabilities are null, and it counts as offline.
        if (cm == null) return true;
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
