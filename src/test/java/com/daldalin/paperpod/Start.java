/*
 * Drives the app end to end under Robolectric by resetting Host, launching MainActivity, waiting
 * until the list shows rows, printing three text fields per row and drawing the whole window into
 * a PNG file, with tearDown calling Host.stop after each test.
 */
package com.daldalin.paperpod;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the app in its host, Robolectric, against the stub. Launches MainActivity as
 * Android does, lets the feed load, prints the list's rows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @After
    public void tearDown() {
        // This runs after the test even when an assertion or exception ends it early.
        Host.stop();
    }

    @Test
    public void start() throws Exception {
        Host.reset();
        MainActivity main = Host.launch().get();
        RecyclerView list = main.findViewById(R.id.list);
        // The loop below prints only rows already attached, so it waits until at least one exists.
        Host.until(() -> list.getChildCount() > 0);
        // A RecyclerView's children are only its currently attached rows, so rows off screen are
        // not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(Host.text(row, R.id.meta) + " | " + Host.text(row, R.id.title)
                    + " | " + Host.text(row, R.id.status));
        }
        View screen = main.getWindow().getDecorView();
        // Uses the decor view's laid-out size, and createBitmap throws if either dimension is
        // zero.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, so a missing target folder makes this
        // throw FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
