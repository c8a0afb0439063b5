package com.calnelor.general.utils;

import java.util.UUID;

/**
 * Stand-in for the maker's utility library (not served by any registry).
 */
public final class IdUtil {

    private IdUtil() {
    }

    /**
     * A random UUID without dashes.
     */
    public static String fastSimpleUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
