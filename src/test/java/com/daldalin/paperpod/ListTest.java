/*
 * Checks MainActivity's episode list against the stub feed and a list file written beforehand into
 * the app's files dir. Each test prepares the feed and the cached file before launch(), then waits
 * with Host.until for the asynchronous refresh and reads rows through the RecyclerView's children.
 * The second test rewinds MainActivity's private lastFetch field to stand for time passing, which
 * decides whether a resume fetches again.
 */
package com.daldalin.paperpod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

    /**
     * Row 1 has trend_score 2 and selected_at, so its meta line shows two of five stars and the 7월
     * 7일 label. Row 2 has only a published date, and with no score it is shown with three stars.
     * Both are shown by title_ko.
     */
    private static final String CACHED =
            "[{\"arxiv_id\":\"1\",\"title\":\"A\",\"title_ko\":\"가\",\"trend_score\":2,\"selected_at\":\"2025-07-07\"},"
                    + "{\"arxiv_id\":\"2\",\"title\":\"B\",\"title_ko\":\"나\",\"published\":\"2025-01-05\"}]";

    /**
     * The file MainActivity reads at launch and overwrites after a successful fetch.
     */
    private Path cache;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        cache = Host.filesDir().toPath().resolve("papers.json");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Jobs 1 and 2: the cached rows stay when the feed's body isn't JSON; a row opens its report. */
    @Test
    public void cachedRowsStayWhenRefreshFailsAndOpenTheirReport() throws Exception {
        // Makes the fetch succeed over HTTP while its body fails to parse.
        Files.writeString(Host.PAPERS.resolve("papers.json"), "not json");
        Files.writeString(cache, CACHED);
        MainActivity main = Host.launch().get();
        RecyclerView list = main.findViewById(R.id.list);
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        // The spinner stops first and the snackbar may be posted later, so the two waits come in
        // this order.
        Host.until(() -> !refresh.isRefreshing());
        Host.until(() -> main.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(main.getString(R.string.refresh_failed),
                Host.text(main.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text));
        // The cached file is left byte for byte, so a failed parse never replaces the stored list.
        assertEquals(CACHED, Files.readString(cache));
        assertEquals(2, list.getChildCount());
        assertEquals("가", Host.text(list.getChildAt(0), R.id.title));
        assertEquals("7월 7일 · ★★☆☆☆  NEW", Host.text(list.getChildAt(0), R.id.meta));
        assertEquals("1월 5일 · ★★★☆☆  NEW", Host.text(list.getChildAt(1), R.id.meta));

        list.getChildAt(1).performClick();
        // Robolectric records the started intent instead of launching it, so the report is built
        // from that intent to prove it carries row 2's id.
        Intent next = shadowOf(main).getNextStartedActivity();
        EpisodeActivity report = Robolectric.buildActivity(EpisodeActivity.class, next).setup().get();
        assertEquals("나", ((MaterialToolbar) report.findViewById(R.id.toolbar)).getTitle().toString());
    }

    /** Job 1: the feed replaces the cached rows and is cached; NEW goes once opened; an empty feed. */
    @Test
    public void feedReplacesCacheAndRefetchesAfterHalfAnHour() throws Exception {
        Files.writeString(cache, CACHED);
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity main = controller.get();
        RecyclerView list = main.findViewById(R.id.list);
        // The stub feed holds three episodes, so three rows means the fetched feed replaced the
        // two cached ones.
        Host.until(() -> list.getChildCount() == 3);
        // The raw body of the feed is what gets cached.
        assertArrayEquals(Files.readAllBytes(Host.PAPERS.resolve("papers.json")), Files.readAllBytes(cache));
        View row = list.getChildAt(0);
        assertEquals("영상으로 배우는 물체 잡기", Host.text(row, R.id.title));
        assertEquals("7월 7일 · ★★★★☆  NEW", Host.text(row, R.id.meta));
        assertEquals("오디오 없음", Host.text(list.getChildAt(2), R.id.status));

        Progress.markOpened(main, "2501.00001");
        // With the feed now empty, the resume below must not fetch, since the last fetch is under
        // half an hour old; the rows remain and only NEW goes.
        Files.writeString(Host.PAPERS.resolve("papers.json"), "[]");
        controller.pause().resume();
        Host.until(() -> Host.text(list.getChildAt(0), R.id.meta).equals("7월 7일 · ★★★★☆"));
        assertEquals(View.GONE, main.findViewById(R.id.empty).getVisibility());

        // Half an hour and a minute pass: the last fetch started that long ago.
        Field lastFetch = MainActivity.class.getDeclaredField("lastFetch");
        lastFetch.setAccessible(true);
        // lastFetch is taken as a millisecond time: 31 × 60,000 = 1,860,000 ms back, one minute
        // past the half-hour window, so the next resume fetches the empty feed and shows the empty
        // view.
        lastFetch.setLong(main, lastFetch.getLong(main) - 31 * 60_000L);
        controller.pause().resume();
        Host.until(() -> main.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.refresh)).isRefreshing());
    }
}
