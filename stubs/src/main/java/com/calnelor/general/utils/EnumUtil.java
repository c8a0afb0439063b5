package com.calnelor.general.utils;

/**
 * Stand-in for the maker's utility library (not served by any registry): finds an EnumValue
 * constant by its value.
 */
public final class EnumUtil {

    private EnumUtil() {
    }

    /**
     * The first constant whose value equals the given one, or null when none does.
     */
    public static <E extends Enum<E>> E fromValue(Class<E> type, Object value) {
        for (E constant : type.getEnumConstants()) {
            if (java.util.Objects.equals(((EnumValue<?>) constant).getValue(), value)) {
                return constant;
            }
        }
        return null;
    }
}
