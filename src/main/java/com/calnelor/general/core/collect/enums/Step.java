package com.calnelor.general.core.collect.enums;

import com.calnelor.general.utils.EnumValue;

/**
 * Phase of a collected call; the name follows the event's label in stepName.
 */
public enum Step implements EnumValue<Integer> {

    /**
     * The values 1 and 2 are the EnumValue form. They do not change if the constants are
     * reordered.
     */
    REQUEST(1, "请求"),
    RESPONSE(2, "响应"),
    ;
    private final Integer value;
    private final String name;

    Step(Integer value, String name) {
        this.value = value;
        this.name = name;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
