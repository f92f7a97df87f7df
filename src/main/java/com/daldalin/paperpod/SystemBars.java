/*
 * Makes a view pad itself by the system-bar and display-cutout insets each time insets are
 * dispatched, so its content stays clear of those areas.
 */
package com.daldalin.paperpod;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * 루트 뷰에 시스템 바·디스플레이 컷아웃 insets 만큼 패딩을 건다.
 */
final class SystemBars {
    private SystemBars() {}

    static void pad(View root) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Returning CONSUMED keeps child views from applying the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
