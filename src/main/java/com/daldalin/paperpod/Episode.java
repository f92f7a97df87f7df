/*
 * Turns the episode list JSON array into immutable Episode values. It fills defaults for missing
 * fields and resolves relative page and audio paths against BASE. The helpers build the star label
 * and the date label from the parsed fields.
 */
package com.daldalin.paperpod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 에피소드 목록 JSON의 한 항목(이중 언어 필드). */
public final class Episode {

    // The system property paperpod.base points the podcast host elsewhere (the stub, in runs and tests).
    public static final String BASE = System.getProperty("paperpod.base", "https://podcast-host.example/papers/");

    public final String id;
    public final String title;
    public final String titleKo;
    public final String tldr;
    public final int trendScore;
    public final String published;
    public final String selectedAt;
    /** 본문 페이지 URL — page 필드가 없으면 arxiv_id로 만든다. */
    public final String pageUrl;
    public final String audioUrl;      // nullable
    public final String notebookUrl;   // nullable
    public final long audioBytes;

    private Episode(JSONObject o) {
        id = o.optString("arxiv_id");
        title = o.optString("title");
        String ko = o.optString("title_ko");
        // An empty Korean title falls back to the original title.
        titleKo = ko.isEmpty() ? title : ko;
        tldr = o.optString("tldr");
        trendScore = o.optInt("trend_score", 3);
        published = o.optString("published");
        selectedAt = o.optString("selected_at");
        // With no page field, the path becomes p/<id>.html under BASE.
        pageUrl = BASE + o.optString("page", "p/" + id + ".html");
        // A JSON null or empty audio field means no audio. Otherwise the relative path is appended
        // to BASE, while the notebook link below is used as given.
        String audio = o.isNull("audio") ? "" : o.optString("audio");
        audioUrl = audio.isEmpty() ? null : BASE + audio;
        String nb = o.isNull("notebook_url") ? "" : o.optString("notebook_url");
        notebookUrl = nb.isEmpty() ? null : nb;
        audioBytes = o.optLong("audio_bytes", 0);
    }

    public static List<Episode> parseList(String json) throws JSONException {
        JSONArray arr = new JSONArray(json);
        List<Episode> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            Episode e = new Episode(arr.getJSONObject(i));
            // Entries without an arxiv_id are dropped. A non-object element makes getJSONObject
            // throw.
            if (!e.id.isEmpty()) out.add(e);
        }
        return out;
    }

    public boolean hasAudio() {
        return audioUrl != null;
    }

    /** 별점(★☆). */
    public String stars() {
        // The score is clamped to 0..5. For example, 3 gives three filled and two empty stars, and
        // 7 gives five filled.
        int n = Math.max(0, Math.min(5, trendScore));
        return "★★★★★".substring(0, n) + "☆☆☆☆☆".substring(0, 5 - n);
    }

    /** "7월 7일" — 선정일 기준, 없으면 발행일. */
    public String dateLabel() {
        // Uses the first 10 characters, read as yyyy-MM-dd. Month and day come from offsets 5–7
        // and 8–10, and parseInt drops leading zeros. Short or unparsable values are returned
        // unchanged.
        String d = selectedAt.length() >= 10 ? selectedAt.substring(0, 10) : published;
        if (d.length() >= 10) {
            try {
                int m = Integer.parseInt(d.substring(5, 7));
                int day = Integer.parseInt(d.substring(8, 10));
                return m + "월 " + day + "일";
            } catch (NumberFormatException ignored) {
            }
        }
        return d;
    }
}
