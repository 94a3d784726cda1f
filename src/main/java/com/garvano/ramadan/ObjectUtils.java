/*
 * Compares two references that may be null, counting two nulls as equal.
 */
package com.garvano.ramadan;

/** Null-safe equality. */
public class ObjectUtils {
    public static boolean equal(Object a, Object b) {
        // Identity covers both being null; otherwise a's equals decides, and b may be null.
        return a == b || a != null && a.equals(b);
    }
}
