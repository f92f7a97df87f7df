/*
 * Checks EpisodeActivity as opened by Host.report, with the stub feed copied in as the cached
 * list. The tests cover the toolbar, the WebView's setup and link routing, unknown ids, and the
 * notebook and download buttons. request() builds a WebResourceRequest as a dynamic proxy, and the
 * WebViewClient's routing is called with it directly. Download tests wait with Host.until on the
 * button's text, because the transfer runs on its own thread against the stub.
 */
package com.daldalin.paperpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static WebResourceRequest request(String url) {
        // The proxy answers every method call with the parsed Uri, whatever method is called; a
        // method with another return type would throw ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /** Job 3: the toolbar, the page, the routed links, and the episode counted as opened. */
    @Test
    public void reportLoadsItsPageAndRoutesLinks() throws Exception {
        EpisodeActivity report = Host.report("2501.00001").get();
        MaterialToolbar toolbar = report.findViewById(R.id.toolbar);
        assertEquals("영상으로 배우는 물체 잡기", toolbar.getTitle().toString());
        // The subtitle joins the date label, the four stars from the feed and the arXiv id.
        assertEquals("7월 7일 · ★★★★☆ · arXiv 2501.00001", toolbar.getSubtitle().toString());
        WebView web = report.findViewById(R.id.web);
        assertEquals(Episode.BASE + "p/2501.00001.html", shadowOf(web).getLastLoadedUrl());
        // Opening the report counts the episode as opened, which drops NEW from its list row.
        assertTrue(Progress.opened(report, "2501.00001"));
        // Robolectric's network has no internet: the page comes from the WebView's cache.
        assertEquals(report.getString(R.string.offline_report), ShadowToast.getTextOfLatestToast());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A page under BASE returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request(Episode.BASE + "p/2501.00002.html")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://arxiv.org/abs/2501.00001")));
        // An outside link returns true and is handed to an ACTION_VIEW intent, while the report
        // stays open.
        Intent out = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://arxiv.org/abs/2501.00001", out.getDataString());
        assertFalse(report.isFinishing());
        // The site's index page stands for the list, so the report finishes instead of loading it.
        assertTrue(client.shouldOverrideUrlLoading(web, request(Episode.BASE + "index.html")));
        assertTrue(report.isFinishing());
    }

    @Test
    public void unknownIdClosesTheScreen() throws Exception {
        EpisodeActivity report = Host.report("0000.00000").get();
        assertTrue(report.isFinishing());
        // The screen finishes before its views are inflated, so the WebView is absent.
        assertNull(report.findViewById(R.id.web));
    }

    /** Job 10: the notebook link opens outside; without one the button is hidden. */
    @Test
    public void notebookButtonOpensTheNotebookOutside() throws Exception {
        EpisodeActivity report = Host.report("2501.00001").get();
        report.findViewById(R.id.btn_notebook).performClick();
        Intent out = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://notebook.example/n/2501.00001", out.getDataString());

        EpisodeActivity other = Host.report("2501.00002").get();
        // Episode 2501.00002 has no notebook link, so its button is hidden.
        assertEquals(View.GONE, other.findViewById(R.id.btn_notebook).getVisibility());
    }

    /** Job 9: the download button stores the audio, then deletes it after a confirm. */
    @Test
    public void downloadStoresTheAudioAndDeletesItAfterAConfirm() throws Exception {
        EpisodeActivity report = Host.report("2501.00001").get();
        MaterialButton download = report.findViewById(R.id.btn_download);
        // The label before downloading reads 0MB for the stub's audio file.
        assertEquals("다운로드 (0MB)", download.getText().toString());
        // Holding AudioCache's lock parks the download thread at its first cache check, so the
        // button is read before the download can end.
        synchronized (AudioCache.class) {
            download.performClick();
            assertEquals("다운로드 중 0%", download.getText().toString());
        }
        // The lock is released, so the download now runs to the end.
        Host.until(() -> download.getText().toString().equals("저장됨"));

        download.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> download.getText().toString().equals("다운로드 (0MB)"));
        // The file is checked through AudioCache as well as through the label.
        assertFalse(AudioCache.isFullyCached(report, Episode.BASE + "audio/2501.00001.wav"));
    }

    /** Job 9: a failed download is reported once; playing an episode stores its audio too. */
    @Test
    public void failedDownloadIsReportedOnceAndPlayingStoresTheAudio() throws Exception {
        // Removes the stub's audio so the download fails; reset() recopies it before the next
        // test.
        Files.delete(Host.PAPERS.resolve("audio/2501.00002.wav"));
        EpisodeActivity report = Host.report("2501.00002").get();
        // The baseline count, so exactly one new toast can be checked.
        int toasts = ShadowToast.shownToastCount();
        report.findViewById(R.id.btn_download).performClick();
        Host.until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(report.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        // Three more simulated seconds show that no second toast follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // A second report on the same bound service, where pressing play caches 2501.00001's audio
        // without the download button.
        Host.report("2501.00001").get().findViewById(R.id.btn_play).performClick();
        Host.until(() -> AudioCache.isFullyCached(report, Episode.BASE + "audio/2501.00001.wav"));
    }
}
