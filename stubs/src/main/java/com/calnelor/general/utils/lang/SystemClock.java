package com.calnelor.general.utils.lang;

/**
 * Stand-in for the maker's utility library (not served by any registry).
 */
public final class SystemClock {

    private SystemClock() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
