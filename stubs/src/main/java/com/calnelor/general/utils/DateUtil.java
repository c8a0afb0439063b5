package com.calnelor.general.utils;

import java.util.Date;

/**
 * Stand-in for the maker's utility library (not served by any registry).
 */
public final class DateUtil {

    private DateUtil() {
    }

    public static Date toDate(Long millis) {
        return GeneralUtil.asDate(millis);
    }
}
