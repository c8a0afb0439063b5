package com.calnelor.general.utils;

/**
 * Stand-in for the maker's utility library (not served by any registry): an enum constant that
 * carries a value.
 */
public interface EnumValue<T> {

    T getValue();

    default boolean isValueNotEquals(T value) {
        return !java.util.Objects.equals(getValue(), value);
    }
}
