package com.garvano.ramadan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every intervalMillis on the main thread. The caller posts runnable once and
 * sets running; runnable reposts itself until the caller removes it from handler.
 */
public class BlinkTimer {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public long intervalMillis = 500L;
    public boolean running;

    public BlinkTimer(final Runnable step) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                step.run();
                BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.intervalMillis);
            }
        };
    }
}
