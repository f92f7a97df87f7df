/*
 * Checks the rules under the screens directly, without launching any: how Episode.parseList fills
 * and falls back, how Progress stores positions and marks episodes done, and how PlayerUi.fmt
 * prints times. Host.reset loads Host, so paperpod.base is set before Episode is first touched.
 */
package com.daldalin.paperpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: the feed's entries, the stored progress, the time labels. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() throws Exception {
        // Points the app at the stub before any of its classes load.
        Host.reset();
    }

    @Test
    public void episodesParseWithTheirFallbacks() throws Exception {
        // Reads the checked-in stubs file directly, not the copy that tests may change.
        List<Episode> list = Episode.parseList(Files.readString(Paths.get("stubs/papers/papers.json")));
        assertEquals(3, list.size());
        Episode full = list.get(0), plain = list.get(1), silent = list.get(2);
        assertEquals(Episode.BASE + "audio/2501.00001.wav", full.audioUrl);
        // plain has no title_ko, so its English title is used.
        assertEquals("Walking Policies in Ten Minutes", plain.titleKo);
        assertEquals(Episode.BASE + "p/2501.00002.html", plain.pageUrl);
        assertNull(plain.notebookUrl);
        assertFalse(silent.hasAudio());
        assertEquals("★★★★★", silent.stars());
        // Stars clamp to the range 0 to 5, so a score of -2 shows none.
        assertEquals("☆☆☆☆☆", Episode.parseList("[{\"arxiv_id\":\"x\",\"trend_score\":-2}]").get(0).stars());

        assertEquals("7월 7일", full.dateLabel());
        assertEquals("1월 5일", plain.dateLabel());
        // A date that doesn't parse as year-month-day is shown as it stands.
        assertEquals("2025-1", Episode.parseList("[{\"arxiv_id\":\"x\",\"published\":\"2025-1\"}]").get(0).dateLabel());
        assertEquals("2025-aa-bb", Episode.parseList("[{\"arxiv_id\":\"x\",\"published\":\"2025-aa-bb\"}]").get(0).dateLabel());
    }

    @Test
    public void progressCountsTheLastTwentySecondsAsPlayed() {
        Context c = RuntimeEnvironment.getApplication();
        Progress.save(c, "a", 300_000, 600_000);
        // 300 s of 600 s is 500 permille.
        assertEquals(500, Progress.permille(c, "a"));
        assertFalse(Progress.done(c, "a"));
        // A save without a duration keeps the stored one; past it, the bar stays full.
        Progress.save(c, "a", 700_000, 0);
        // 700 s against the stored 600 s would be 1166, but it is capped at 1000.
        assertEquals(1000, Progress.permille(c, "a"));

        Progress.save(c, "a", 580_000, 600_000);
        // 580 s falls within the last 20 s of 600 s, so the episode is done, its position resets
        // to 0 and permille reads -1.
        assertTrue(Progress.done(c, "a"));
        assertEquals(0, Progress.position(c, "a"));
        assertEquals(-1, Progress.permille(c, "a"));
        Progress.save(c, "a", 0, 600_000);
        assertTrue(Progress.done(c, "a"));
        Progress.save(c, "a", 1_000, 600_000);
        // A save past the start, here at 1 s, clears done; a save at 0 kept it.
        assertFalse(Progress.done(c, "a"));
    }

    @Test
    public void timesShowHoursOnlyWhenThereAreAny() {
        // 3,725,999 ms is 1 h 2 min 5.999 s, and the fraction is dropped, giving 1:02:05.
        assertEquals("1:02:05", PlayerUi.fmt(3_725_999));
        assertEquals("1:05", PlayerUi.fmt(65_000));
        assertEquals("0:00", PlayerUi.fmt(0));
    }
}
