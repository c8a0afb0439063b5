package com.calnelor.general.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Stand-in for the maker's utility library (not served by any registry): null defaults and value
 * conversions.
 */
public final class GeneralUtil {

    private GeneralUtil() {
    }

    public static boolean defaultIfNull(Boolean value, boolean defValue) {
        return null == value ? defValue : value;
    }

    public static int defaultIfNull(Integer value, int defValue) {
        return null == value ? defValue : value;
    }

    /**
     * Parses the text; blank text gives the default.
     */
    public static boolean defaultIfNull(String value, boolean defValue) {
        return isBlank(value) ? defValue : Boolean.parseBoolean(value.trim());
    }

    public static int defaultIfNull(String value, int defValue) {
        return isBlank(value) ? defValue : Integer.parseInt(value.trim());
    }

    /**
     * Text of a value; an InputStream is read to its end as UTF-8 text and closed.
     */
    public static String asString(Object value) {
        if (null == value) {
            return null;
        }
        if (value instanceof InputStream) {
            try (InputStream in = (InputStream) value) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return value.toString();
    }

    public static Long asLong(Object value) {
        if (null == value) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public static Integer asInteger(Object value) {
        if (null == value) {
            return null;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    public static BigDecimal asBigDecimal(Object value) {
        return null == value ? null : new BigDecimal(value.toString().trim());
    }

    /**
     * Epoch milliseconds to a local date-time in the system zone.
     */
    public static LocalDateTime asLocalDateTime(Long millis) {
        return null == millis ? null : LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    public static Date asDate(Long millis) {
        return null == millis ? null : new Date(millis);
    }

    /**
     * A local date-time in the system zone to epoch milliseconds.
     */
    public static Long asTimestamp(LocalDateTime dateTime) {
        return null == dateTime ? null : Timestamp.valueOf(dateTime).getTime();
    }

    /**
     * Appends the suffix when the text does not already end with it: "abc" gives "abc_".
     */
    public static String mergeIfNotExist(String value, String suffix) {
        String text = null == value ? "" : value;
        return text.endsWith(suffix) ? text : text + suffix;
    }

    private static boolean isBlank(String value) {
        return null == value || value.trim().isEmpty();
    }
}
