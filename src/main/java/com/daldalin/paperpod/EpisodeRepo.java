/*
 * Keeps the episode list in three places: a static in-memory list, a papers.json file in the app's
 * files directory, and the remote feed. cached() fills the memory list from the file only while
 * memory is empty, and hands out a copy; find() searches that copy. fetch() downloads the feed and
 * parses it before anything is written. It then writes the raw bytes to a temporary file, renames
 * that file over the cache file, and finally swaps the memory list under the class lock that
 * cached() also takes. A failed request or a failed parse throws before either cache is touched.
 */
package com.daldalin.paperpod;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/** Network + file cache for the episode list, using plain HttpURLConnection. */
public final class EpisodeRepo {

    // The system property paperpod.feed points the feed elsewhere (the stub, in runs and tests).
    private static final String URL_LIST =
            System.getProperty("paperpod.feed", "https://paper-feed.example/papers/papers.json");
    /**
     * Starts empty so that the first cached() call reads the file. It is replaced whole rather
     * than edited, and is read and written under the class lock.
     */
    private static List<Episode> memory = Collections.emptyList();

    private EpisodeRepo() {}

    private static File cacheFile(Context ctx) {
        return new File(ctx.getFilesDir(), "papers.json");
    }

    /** In-memory + on-disk cache; never blocks on the network. */
    public static synchronized List<Episode> cached(Context ctx) {
        // An empty list counts as "not loaded", so a missing file, an unreadable file or a file
        // holding zero episodes is looked at again on every call.
        if (memory.isEmpty()) {
            File f = cacheFile(ctx);
            if (f.exists()) {
                try {
                    memory = Episode.parseList(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                } catch (IOException | JSONException e) {
                    // A corrupt or unreadable file gives the caller an empty list instead of an
                    // exception, and the next call tries the file again.
                    memory = Collections.emptyList();
                }
            }
        }
        // Returns a copy so callers can keep or modify it while fetch() replaces memory.
        return new ArrayList<>(memory);
    }

    public static Episode find(Context ctx, String id) {
        // Linear scan over a fresh copy; returns null when no episode has this id.
        for (Episode e : cached(ctx)) if (e.id.equals(id)) return e;
        return null;
    }

    /** Blocking fetch — call off the main thread. Updates the on-disk cache. */
    public static List<Episode> fetch(Context ctx) throws IOException, JSONException {
        // Append the current minute as a query parameter.
        URL url = new URL(URL_LIST + "?t=" + System.currentTimeMillis() / 60_000L);
        // The t parameter is whole minutes since the epoch, so all requests made within the same
        // minute use an identical URL.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(20_000);
        conn.setRequestProperty("User-Agent", "PaperPod-Android/" + BuildConfigHolder.VERSION);
        try {
            // getResponseCode() sends the request; any status other than exactly 200 is treated as
            // a failure.
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            byte[] body;
            try (InputStream in = conn.getInputStream();
                 ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                // Reads the whole body into memory in 16 KiB chunks until the stream ends.
                byte[] chunk = new byte[16_384];
                int n;
                while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                body = buf.toByteArray();
            }
            String json = new String(body, StandardCharsets.UTF_8);
            // Parsing before writing means a malformed body throws here, and the existing
            // papers.json stays in place.
            List<Episode> list = Episode.parseList(json);
            // Writing to a separate file and renaming it means papers.json is swapped in whole
            // rather than read half-written.
            File f = new File(ctx.getFilesDir(), "papers.json.tmp");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(body);
            }
            f.renameTo(cacheFile(ctx));
            // Same monitor as the synchronized cached(), so a concurrent reader sees either the
            // old list or the new one.
            synchronized (EpisodeRepo.class) {
                memory = list;
            }
            return new ArrayList<>(list);
        } finally {
            // Runs on success and on every exception path.
            conn.disconnect();
        }
    }

    /** App version sent in the User-Agent. */
    static final class BuildConfigHolder {
        static final String VERSION = "1.0";
    }
}
