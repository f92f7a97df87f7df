/*
 * Starts the stub HTTP server once per JVM and publishes its address in the system properties
 * paperpod.base and paperpod.feed, so Host must be loaded before the app reads them. Each test
 * calls reset() first, which recopies the stub's files and clears the app's static list and audio
 * cache. It then calls launch() or report() to bind PlaybackService and build an activity. The
 * bound controller stays in the static service field, which player() reads and stop() destroys
 * after the test. until() advances Robolectric's clock in 10 ms steps alongside real sleeps,
 * because the stub, downloads and the player's thread run in real time.
 */
package com.daldalin.paperpod;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSessionService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import server.StubServer;

/**
 * The host's part for the tests and the start: the stub on this machine, with the app pointed at it,
 * the launch of MainActivity as Android does it, and Android's binding of PlaybackService.
 */
final class Host {

    /** A copy of stubs/papers, which the stub serves and a test may change. */
    static final Path PAPERS = Paths.get("target/stub/papers");

    static {
        // Set once per JVM, before the app's classes read them.
        if (System.getProperty("paperpod.base") == null) {
            try {
                // The server is started with target/stub as its root, and the base adds /papers/
                // to its port, which matches the folder name of PAPERS under that root.
                String base = "http://127.0.0.1:"
                        + StubServer.start(PAPERS.getParent()).getAddress().getPort() + "/papers/";
                System.setProperty("paperpod.base", base);
                System.setProperty("paperpod.feed", base + "papers.json");
            } catch (IOException e) {
                // A static initializer cannot throw a checked exception, so the failure is
                // wrapped; it then surfaces as ExceptionInInitializerError on the first use of
                // Host.
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The service that launch() bound. */
    static ServiceController<PlaybackService> service;

    private Host() {}

    /** Lays the stub's files anew and drops the list and audio cache of an earlier test. */
    static void reset() throws Exception {
        Path from = Paths.get("stubs/papers");
        // Files.walk visits each directory before its contents, so createDirectories always runs
        // before any copy into that directory.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = PAPERS.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The two static fields are cleared by reflection (set with a null receiver), so a fetched
        // list or cached audio from an earlier test doesn't carry into the next.
        Field memory = EpisodeRepo.class.getDeclaredField("memory");
        memory.setAccessible(true);
        memory.set(null, Collections.emptyList());
        Field cache = AudioCache.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    /** Ends the service that launch() bound, as Android does once nothing is bound to it. */
    static void stop() {
        if (service != null) service.destroy();
        // Clearing the field makes a second stop() a no-op and makes report() bind a fresh
        // service.
        service = null;
    }

    static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** Android's part of binding PlaybackService for a MediaController. */
    static ServiceController<PlaybackService> bindService() {
        // create() runs onCreate before onBind, so the session exists by the time the binder is
        // asked for.
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        ComponentName cn = new ComponentName(RuntimeEnvironment.getApplication(), PlaybackService.class);
        // The action MediaSessionService.SERVICE_INTERFACE is the one a MediaController binds
        // with.
        IBinder binder = service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn));
        // Registers the binder with the shadow application, so later bindService calls for this
        // component, such as a MediaController's, receive it.
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindService(cn, binder);
        return service;
    }

    /** Launches MainActivity from the app's launcher intent, as Android does, with the service bound. */
    static ActivityController<MainActivity> launch() {
        // This overwrites service without destroying the old one, so tests call stop() before
        // launching again.
        service = bindService();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.daldalin.paperpod");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Opens the report screen of one episode of the stub's feed, with the service bound. */
    static ActivityController<EpisodeActivity> report(String id) throws IOException {
        // The served feed becomes the app's cached list in files/papers.json, so the report finds
        // its episode without a fetch.
        Files.copy(PAPERS.resolve("papers.json"), filesDir().toPath().resolve("papers.json"),
                StandardCopyOption.REPLACE_EXISTING);
        // An existing binding is kept, so a test may open several reports in turn on one service.
        if (service == null) service = bindService();
        return Robolectric.buildActivity(EpisodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EpisodeActivity.class)
                        .putExtra(EpisodeActivity.EXTRA_ID, id)).setup();
    }

    /** The service's player. */
    static Player player() {
        // This throws NullPointerException when no service is bound.
        return service.get().onGetSession(null).getPlayer();
    }

    /** Runs the main looper, with the clock, in step with real time until done holds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 seconds, counted in nanoseconds.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            // idleFor moves SystemClock, which PacedAudioTrack reads, forward 10 ms and runs the
            // main-looper tasks due by then; the real sleep gives other threads the same 10 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    static String text(View root, int id) {
        // This throws ClassCastException if the id is not a TextView, and NullPointerException if
        // root lacks it.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
