package com.garvano.ramadan;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss", e.g. 65000 as "1:05". */
public class TimeFormatter {
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
