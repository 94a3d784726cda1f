package com.garvano.ramadan;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a distinct request code for each PendingIntent, so their extras are never shared. */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
