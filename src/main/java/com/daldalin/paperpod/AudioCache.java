/*
 * Keeps downloaded episode audio in one shared Media3 SimpleCache under the app's files directory.
 * Least recently used data is evicted once the cache passes about 1.5 GB. Playback reads through a
 * cache-first data source that never writes to the cache. Explicit downloads run a CacheWriter on
 * a single background thread, try up to three times, and report through two concurrent maps: a
 * percentage while running and a one-shot failure flag afterwards. Screens poll downloadPercent,
 * consumeFailure and isFullyCached to draw that state. Removals go through the same thread, so
 * they wait behind any running download.
 */
package com.daldalin.paperpod;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 오디오 오프라인 저장.
 * 다운로드한 바이트는 영구 캐시(약 1.5GB, LRU로 정리)에 쌓이고,
 * 재생기는 캐시에 있는 부분을 먼저 읽는다.
 */
public final class AudioCache {

    /**
     * 1500 × 1024 × 1024 = 1,572,864,000 bytes; above this the evictor drops the least recently
     * used content.
     */
    private static final long MAX_BYTES = 1500L * 1024 * 1024; // ~1.5GB
    private static SimpleCache cache;

    private AudioCache() {
    }

    /**
     * Builds the single SimpleCache on first use. It is synchronized so two first callers cannot
     * both open the same directory, and the database provider gets the application context rather
     * than the caller's activity.
     */
    public static synchronized SimpleCache get(Context context) {
        if (cache == null) {
            Context app = context.getApplicationContext();
            cache = new SimpleCache(
                    new File(app.getFilesDir(), "audio"),
                    new LeastRecentlyUsedCacheEvictor(MAX_BYTES),
                    new StandaloneDatabaseProvider(app));
        }
        return cache;
    }

    private static DefaultHttpDataSource.Factory http() {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent("PaperPod-Android/1.0")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(20_000);
    }

    /** 재생기용: 캐시 우선, 없으면 네트워크에서 읽는다(캐시에는 기록하지 않음). */
    public static CacheDataSource.Factory playerDataSourceFactory(Context context) {
        // A null write sink makes this factory read-only: cached spans come from disk and the rest
        // streams over HTTP without being stored. On a cache read error it falls back to the
        // network.
        return new CacheDataSource.Factory()
                .setCache(get(context))
                .setUpstreamDataSourceFactory(http())
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    /** 다운로드용(CacheWriter): 네트워크에서 받아 캐시에 기록. */
    static CacheDataSource.Factory writerDataSourceFactory(Context context) {
        return new CacheDataSource.Factory()
                .setCache(get(context))
                .setUpstreamDataSourceFactory(http())
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    public static boolean isFullyCached(Context context, String url) {
        // A null url (an episode without audio) is never cached.
        if (url == null) return false;
        SimpleCache c = get(context);
        // The length comes from metadata the writer records. An unknown or zero length returns
        // false; otherwise every byte from 0 to len must be present.
        long len = ContentMetadata.getContentLength(c.getContentMetadata(url));
        return len > 0 && c.isCached(url, 0, len);
    }

    /** -1이면 다운로드 중 아님, 0~100이면 진행률. */
    public static int downloadPercent(String url) {
        Integer p = url == null ? null : progress.get(url);
        return p == null ? -1 : p;
    }

    /** 마지막 다운로드가 실패했으면 true를 1회 반환(읽은 뒤 제거). */
    public static boolean consumeFailure(String url) {
        return url != null && failed.remove(url) != null;
    }

    private static final int MAX_RETRY = 3;

    /**
     * 다운로드 상태. 미완료면 MAX_RETRY회까지 다시 받아 보고,
     * 그래도 완료되지 않거나 오류가 나면 실패로 표시한다(화면 쪽이 consumeFailure로 소비).
     */
    private static final Map<String, Integer> progress = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> failed = new ConcurrentHashMap<>();
    private static final ExecutorService downloader = Executors.newSingleThreadExecutor();

    public static void download(Context context, String url) {
        // Skips urls already being downloaded or already complete.
        if (url == null || progress.containsKey(url) || isFullyCached(context, url)) return;
        Context app = context.getApplicationContext();
        // Marking 0 before queuing means a second tap ignores the url even before the task starts,
        // and the UI shows 0% at once.
        progress.put(url, 0);
        downloader.execute(() -> {
            try {
                // Each attempt resumes from what is already cached. The loop stops as soon as the
                // file is complete, and each attempt after the first waits 2 s.
                for (int i = 0; i < MAX_RETRY && !isFullyCached(app, url); i++) {
                    if (i > 0) Thread.sleep(2000);
                    Log.i(TAG, "download attempt " + i + ": " + url);
                    new CacheWriter(writerDataSourceFactory(app).createDataSourceForDownloading(),
                            new DataSpec(Uri.parse(url)), null,
                            (requestLength, bytesCached, newBytesCached) -> {
                                // Reports are skipped when requestLength is not positive. For
                                // example, 30 MB cached of 60 MB gives 30×100/60 = 50. The
                                // multiply happens in long before the int cast.
                                if (requestLength > 0)
                                    progress.put(url, (int) (bytesCached * 100 / requestLength));
                            }).cache();
                    Log.i(TAG, "download attempt " + i + " done, fully cached=" + isFullyCached(app, url));
                }
                // Three attempts that each end without error but leave gaps still count as a
                // failure.
                if (!isFullyCached(app, url)) {
                    Log.w(TAG, "download incomplete: " + url);
                    failed.put(url, true);
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                Log.w(TAG, "download failed: " + url, e);
                failed.put(url, true);
            } finally {
                // Runs on every path, so downloadPercent returns -1 again once the task ends,
                // whether it succeeded or not.
                progress.remove(url);
            }
        });
    }

    public static void remove(Context context, String url) {
        if (url == null) return;
        // Queued on the download thread, so it runs only after earlier downloads finish. Callers
        // will still see the file as cached right after this returns.
        downloader.execute(() -> get(context).removeResource(url));
    }

    private static final String TAG = "PaperPodCache";
}
