package com.norretix.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that passes on one tap and ignores another one within MIN_CLICK_INTERVAL, so a
 * double tap does not send the same request twice.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000;
    private long lastClickTime = 0;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // lastClickTime 0 means no tap yet, whatever the clock reads.
        if (lastClickTime != 0 && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }
}
