package com.calnelor.general.utils.enums;

import com.calnelor.general.utils.EnumValue;

/**
 * Stand-in for the maker's utility library (not served by any registry): outcome of a task.
 */
public enum StatusEnum implements EnumValue<String> {
    SUCCESS("SUCCESS"),
    FAILED("FAILED");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
